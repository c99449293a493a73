/*
 * Lets a GeckoLib item model show the player's skinned arm in place of an arm bone. alignArmToCube
 * turns the pose from the bone's space into the space of a vanilla player arm sized to the bone,
 * using bounds to measure the bone cube from its vertices. renderTexturedArmPart then draws the
 * arm's cubes in that pose. Drawing only makes sense after alignment has returned true.
 */
package net.lanvirel.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Draws the player's own arm in place of an item model's arm bone.
 */
public final class AnimUtils {
	private AnimUtils() {
	}

	/**
	 * Fits the arm's box onto the bone's first cube: the pose is moved and scaled so the arm's
	 * cube, drawn in it, fills the bone cube, shoulder at the cube's top (player models run y
	 * down, turned half a turn about z as the player renderer does). The pose must already be in
	 * the bone's space. Returns false, leaving the pose untouched, when the bone or the arm has no
	 * cube or either has a flat side.
	 */
	public static boolean alignArmToCube(PoseStack stack, GeoBone bone, ModelPart playerArm) {
		if (bone.getCubes().isEmpty() || playerArm.cubes().isEmpty())
			return false;
		// Only the first cube of the bone and of the arm is used for the fit. Any further cubes
		// are ignored.
		GeoCube cube = bone.getCubes().get(0);
		ModelPart.Cube arm = playerArm.cubes().get(0);
		float[] box = bounds(cube);
		if (box == null)
			return false;
		// Arm boxes are in pixels; the pose works in blocks.
		float armX = (arm.maxX - arm.minX) / 16F, armY = (arm.maxY - arm.minY) / 16F, armZ = (arm.maxZ - arm.minZ) / 16F;
		float cubeX = box[3] - box[0], cubeY = box[4] - box[1], cubeZ = box[5] - box[2];
		// A zero size would divide by zero in the scale below, so flat boxes are refused before
		// the pose changes.
		if (armX <= 0 || armY <= 0 || armZ <= 0 || cubeX <= 0 || cubeY <= 0 || cubeZ <= 0)
			return false;
		// The cube's own rotation about its pivot applies to the arm too.
		RenderUtil.translateToPivotPoint(stack, cube);
		RenderUtil.rotateMatrixAroundCube(stack, cube);
		RenderUtil.translateAwayFromPivotPoint(stack, cube);
		stack.translate((box[0] + box[3]) / 2F, (box[1] + box[4]) / 2F, (box[2] + box[5]) / 2F);
		// Each axis is scaled by bone size over arm size, and negating x and y makes the half turn
		// about z. For example, an arm 4 pixels (0.25 blocks) wide in a cube 0.5 blocks wide gives
		// an x scale of -2.
		stack.scale(-cubeX / armX, -cubeY / armY, cubeZ / armZ);
		// Because this translate comes after the scale, it acts first on arm points, moving the
		// arm's centre to the origin so that the centre lands on the cube centre. Dividing the sum
		// by 32 both halves it and converts pixels to blocks.
		stack.translate(-(arm.minX + arm.maxX) / 32F, -(arm.minY + arm.maxY) / 32F, -(arm.minZ + arm.maxZ) / 32F);
		return true;
	}

	/**
	 * Draws the cubes of a player model part with the player's skin UVs in the current pose, which
	 * the caller has already placed at the bone (the callers pass mode 2). The bone's own cubes stay
	 * hidden.
	 */
	public static void renderTexturedArmPart(ModelPart part, GeoBone bone, PoseStack stack, VertexConsumer consumer,
			int light, int overlay, int mode) {
		// A hidden part draws nothing here, just as in the player renderer.
		if (!part.visible)
			return;
		for (ModelPart.Cube cube : part.cubes())
			cube.compile(stack.last(), consumer, light, overlay, -1);
	}

	/** Min x, y, z and max x, y, z of the cube's vertices, in blocks; null without vertices. */
	private static float[] bounds(GeoCube cube) {
		float[] box = { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };
		boolean any = false;
		// Null quad arrays and null quads are skipped. If no vertex is left, the method returns
		// null, which alignArmToCube treats as a failed fit.
		if (cube.quads() != null)
			for (GeoQuad quad : cube.quads())
				if (quad != null)
					for (GeoVertex vertex : quad.vertices()) {
						Vector3f p = vertex.position();
						box[0] = Math.min(box[0], p.x());
						box[1] = Math.min(box[1], p.y());
						box[2] = Math.min(box[2], p.z());
						box[3] = Math.max(box[3], p.x());
						box[4] = Math.max(box[4], p.y());
						box[5] = Math.max(box[5], p.z());
						any = true;
					}
		return any ? box : null;
	}
}
