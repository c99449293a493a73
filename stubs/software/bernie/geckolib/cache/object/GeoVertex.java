// Stand-in for the host class software.bernie.geckolib.cache.object.GeoVertex: declares only what the mod uses.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A corner in blocks with its texture coordinates (0..1). */
public record GeoVertex(Vector3f position, float texU, float texV) {
}
