// Stand-in for the host class net.minecraft.client.model.geom.builders.CubeDeformation: declares only what the mod uses.
package net.minecraft.client.model.geom.builders;

/** How far a cube grows past its box on each axis, in pixels. */
public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0);

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }
}
