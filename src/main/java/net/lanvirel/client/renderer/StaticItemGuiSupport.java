/*
 * Bakes a GeckoLib model into one flat vertex array per model and hidden-bone string, then hands
 * draws to CubeGeometrySupport. mesh looks the pair up in a weak per-model cache and, on a miss,
 * walks the top-level bones depth-first with a PoseStack that starts at identity, so positions
 * come out in model space. Each bone is forced into its initial pose only while its transform is
 * applied, and the pose read through BonePoseSupport is written back before its children run, so a
 * running animation is left as it was. Cubes emit transformed positions and normals with their raw
 * UVs.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Prebuilt GUI meshes for the GeckoLib items: the whole model in its rest pose, baked once per
 * model and hidden-bone list into {@link CubeGeometrySupport}'s layout of 9 floats per vertex
 * (position, UV, normal, flat-axis bits) and replayed against the GUI pose.
 */
public final class StaticItemGuiSupport {
	private StaticItemGuiSupport() {
	}

	/** Marks a model that has no drawable cube, so it is not baked again. */
	private static final float[] NONE = new float[0];
	/**
	 * WeakHashMap keys let a model that is no longer referenced drop its meshes; the map is not
	 * synchronized. The inner map is keyed by the exact hidden-bone string, so "a;b" and "b;a" are
	 * baked separately.
	 */
	private static final Map<BakedGeoModel, Map<String, float[]>> MESHES = new WeakHashMap<>();

	/**
	 * The rest-pose mesh of the model without the cubes of the ';'-separated bones (their
	 * children stay). Null when there is no model or nothing to draw.
	 */
	public static float[] mesh(BakedGeoModel model, String hiddenBones) {
		if (model == null)
			return null;
		// NONE is cached as well, so a model with nothing to draw is not baked again; the identity
		// check below turns it into null.
		float[] mesh = MESHES.computeIfAbsent(model, m -> new HashMap<>()).computeIfAbsent(hiddenBones, k -> bake(model, k));
		return mesh == NONE ? null : mesh;
	}

	/**
	 * The array passed in is the one mesh returns, which is null when there is nothing to draw.
	 */
	public static void draw(float[] mesh, PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int argb) {
		CubeGeometrySupport.draw(mesh, pose, buffer, light, overlay, argb);
	}

	private static float[] bake(BakedGeoModel model, String hiddenBones) {
		Set<String> hidden = new HashSet<>();
		// Blank entries are skipped and names trimmed, so " a ; ;b" hides the bones "a" and "b".
		for (String name : hiddenBones.split(";"))
			if (!name.isBlank())
				hidden.add(name.trim());
		FloatArrayList out = new FloatArrayList();
		PoseStack pose = new PoseStack();
		for (GeoBone bone : model.topLevelBones())
			bone(bone, pose, hidden, out);
		// toFloatArray gives an array of exactly the written length, nine floats per vertex.
		return out.isEmpty() ? NONE : out.toFloatArray();
	}

	/**
	 * Same order as GeckoLib drawing (translate, to the pivot, rotate, scale, away from the pivot,
	 * cubes, children), with the bone put in its rest pose for the moment it is read.
	 */
	private static void bone(GeoBone bone, PoseStack pose, Set<String> hidden, FloatArrayList out) {
		// The animated pose is saved before the reset, so the finally block can put it back even
		// if a transform step throws.
		float[] live = BonePoseSupport.read(bone);
		bone.resetToInitialPose();
		// Pushed before the try and popped only after the children, so every child builds on this
		// bone's full transform.
		pose.pushPose();
		try {
			RenderUtil.translateMatrixToBone(pose, bone);
			RenderUtil.translateToPivotPoint(pose, bone);
			RenderUtil.rotateMatrixAroundBone(pose, bone);
			RenderUtil.scaleMatrixForBone(pose, bone);
			RenderUtil.translateAwayFromPivotPoint(pose, bone);
			// A hidden bone drops only its own cubes; its transform stays on the stack for its
			// children.
			if (!hidden.contains(bone.getName()))
				for (GeoCube cube : bone.getCubes())
					cube(cube, pose, out);
		} finally {
			// Restored before the children run; they need only this bone's matrix, which is
			// already on the stack, and each child saves and restores its own pose.
			BonePoseSupport.write(bone, live);
		}
		for (GeoBone child : bone.getChildBones())
			bone(child, pose, hidden, out);
		pose.popPose();
	}

	/**
	 * Applies the cube's own pivot rotation on a pushed copy, so it never reaches sibling cubes or
	 * child bones. Worked flat value for a 4 by 0 by 2 plane: y is zero, so bits 1 and 4 are set
	 * and bit 2 is not, giving 5.
	 */
	private static void cube(GeoCube cube, PoseStack pose, FloatArrayList out) {
		pose.pushPose();
		RenderUtil.translateToPivotPoint(pose, cube);
		RenderUtil.rotateMatrixAroundCube(pose, cube);
		RenderUtil.translateAwayFromPivotPoint(pose, cube);
		// The flat-axis bits follow CubeGeometrySupport: 1 when the y or z extent is zero, 2 for x
		// or z, 4 for x or y.
		int flat = (cube.size().y() != 0.0D && cube.size().z() != 0.0D ? 0 : 1)
				| (cube.size().x() != 0.0D && cube.size().z() != 0.0D ? 0 : 2)
				| (cube.size().x() != 0.0D && cube.size().y() != 0.0D ? 0 : 4);
		// Null quad arrays and null quads are skipped, so missing faces add no vertices.
		if (cube.quads() != null)
			for (GeoQuad quad : cube.quads())
				if (quad != null) {
					// Normals go through the pose's normal matrix, which keeps them perpendicular
					// to the surface under uneven scale; one normal is shared by all of the quad's
					// vertices.
					Vector3f n = pose.last().normal().transform(new Vector3f(quad.normal()));
					for (GeoVertex v : quad.vertices()) {
						// w = 1 so the translation applies; the w of the result is not used, which
						// holds for the affine transforms built here.
						Vector4f p = pose.last().pose().transform(new Vector4f(v.position().x(), v.position().y(), v.position().z(), 1));
						// Appends x, y, z, u, v, nx, ny, nz and the flat bits in that order; the
						// small integer bits are exact as a float.
						out.addElements(out.size(), new float[] { p.x(), p.y(), p.z(), v.texU(), v.texV(), n.x(), n.y(), n.z(), flat });
					}
				}
		pose.popPose();
	}
}
