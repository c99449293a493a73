/*
 * Value passed from renderers to code that places things on bones; finite lets a caller reject an
 * unusable frame before using it.
 */
package net.lanvirel.client.renderer;

import net.minecraft.world.phys.Vec3;

/**
 * World-space frame of one bone: the pivot position and the images of the three unit axes, which
 * carry the bone's rotation and scale but not its translation.
 */
public record GeckoRendererBoneFrame(Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
	/** True when all twelve components are finite. */
	public boolean finite() {
		return finite(origin) && finite(x) && finite(y) && finite(z);
	}

	private static boolean finite(Vec3 v) {
		// A null vector also counts as not finite.
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}
}
