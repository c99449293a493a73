// Stand-in for the host class net.minecraft.client.model.geom.PartPose: declares only what the mod uses.
package net.minecraft.client.model.geom;

/** Where a part sits, in pixels. */
public record PartPose(float x, float y, float z) {
    public static final PartPose ZERO = new PartPose(0, 0, 0);

    /**
     * The game's pose also carries xRot, yRot and zRot; this one has no rotation at all.
     */
    public static PartPose offset(float x, float y, float z) { return new PartPose(x, y, z); }
}
