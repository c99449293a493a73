// Stand-in for the host class software.bernie.geckolib.cache.object.GeoCube: declares only what the mod uses.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

/** Six quads with vertices in blocks; pivot in pixels, rotation in radians, size in pixels. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
