/*
 * Builds and caches flat vertex arrays for GeckoLib cubes and whole bones, so they can be redrawn
 * by replaying floats into a VertexConsumer. mesh looks a source up by object identity through
 * weak keys, builds it on a miss with a fresh PoseStack that applies only each cube's own pivot
 * rotation, and stores either the array or a failure marker. render and renderBone pass the array
 * to draw with the caller's current pose. The cache is bounded by entry count and total vertex
 * count, evicts least-recently-used entries first, and drops entries whose cube or bone has been
 * garbage collected; all of this state is static and shared between calls.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public final class CubeGeometrySupport {
	/**
	 * Per-mesh cap enforced by Builder.add, so a bone whose cubes together exceed 4096 vertices
	 * ends up cached as FAILED.
	 */
	private static final int MAX_VERTICES = 4096;
	private static final int MAX_TOTAL_VERTICES = 229376;
	private static final int MAX_CUBES = 8192;
	// Each cached vertex is 9 floats: position, UV, normal and flat-axis bits.
	private static final float[] FAILED = new float[0];
	private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
	/**
	 * Access-ordered, so iteration starts at the least recently fetched entry, which is the one
	 * eviction in mesh removes first.
	 */
	private static final LinkedHashMap<CubeKey, float[]> CACHE = new LinkedHashMap<>(256, 0.75F, true);
	/**
	 * Reused lookup key, so a cache hit allocates no CubeKey; mesh clears its value after each
	 * lookup so it does not keep the source reachable.
	 */
	private static final Probe PROBE = new Probe();
	private static int totalVertices;

	private CubeGeometrySupport() {
	}

	/**
	 * Weak identity key whose hash is captured at construction, so it stays stable after the
	 * referent is collected and clean can still find the entry.
	 */
	private static final class CubeKey extends WeakReference<Object> {
		final int hash;

		CubeKey(Object value) {
			super(value, QUEUE);
			this.hash = System.identityHashCode(value);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			// Once cleared, a key equals only itself, which is exactly the instance the queue
			// hands back to clean.
			return this == other || other instanceof CubeKey key && get() != null && get() == key.get();
		}
	}

	private static final class Probe {
		Object value;

		@Override
		public int hashCode() {
			return System.identityHashCode(value);
		}

		@Override
		public boolean equals(Object other) {
			// LinkedHashMap compares the lookup argument against stored keys by calling
			// probe.equals(storedKey), so this direction decides cache hits.
			return other instanceof CubeKey key && value == key.get();
		}
	}

	private static void clean() {
		CubeKey key;
		// Drains every collected key and subtracts its vertex count so totalVertices stays equal
		// to the sum over live entries.
		while ((key = (CubeKey) QUEUE.poll()) != null) {
			float[] removed = CACHE.remove(key);
			if (removed != null)
				totalVertices -= removed.length / 9;
		}
	}

	/**
	 * Returns the cached or freshly built array for a GeoCube or GeoBone, or null when building
	 * threw; a bone's array holds all its cubes in order.
	 */
	private static float[] mesh(Object source) {
		clean();
		PROBE.value = source;
		float[] cached;
		try {
			cached = CACHE.get(PROBE);
		} finally {
			PROBE.value = null;
		}
		if (cached != null)
			return cached == FAILED ? null : cached;
		try {
			Builder out = new Builder();
			PoseStack poses = new PoseStack();
			// Baking starts from an identity pose, so the caller's pose and the bone's own
			// transform are applied only at draw time.
			if (source instanceof GeoBone bone)
				for (GeoCube cube : bone.getCubes())
					cube(cube, poses, out);
			else
				cube((GeoCube) source, poses, out);
			cached = out.finish();
		} catch (RuntimeException exception) {
			cached = FAILED;
		}
		int count = cached.length / 9;
		// Evicts from the oldest end until one more entry and its vertices fit; with 229000
		// vertices cached and a new 500-vertex mesh, entries go until the total is at most 228876.
		while (CACHE.size() >= MAX_CUBES || totalVertices + count > MAX_TOTAL_VERTICES) {
			Iterator<Map.Entry<CubeKey, float[]>> iterator = CACHE.entrySet().iterator();
			Map.Entry<CubeKey, float[]> eldest = iterator.next();
			totalVertices -= eldest.getValue().length / 9;
			iterator.remove();
		}
		// The new key registers with QUEUE, so the entry is removed once the source is collected.
		CACHE.put(new CubeKey(source), cached);
		totalVertices += count;
		return cached == FAILED ? null : cached;
	}

	public static boolean render(GeoCube cube, PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
		float[] mesh = mesh(cube);
		if (mesh == null)
			return false;
		draw(mesh, pose.last(), vertices, light, overlay, color);
		return true;
	}

	public static boolean renderBone(GeoBone bone, PoseStack pose, VertexConsumer vertices, int light, int overlay,
			int color) {
		// A hidden or empty bone reports success, so nothing is drawn and the caller does not fall
		// back.
		if (bone.isHidden() || bone.getCubes().isEmpty())
			return true;
		float[] geometry = mesh(bone);
		if (geometry == null)
			return false;
		draw(geometry, pose.last(), vertices, light, overlay, color);
		return true;
	}

	/**
	 * Growable buffer of 9 floats per vertex; bones is never read.
	 */
	private static final class Builder {
		float[] data = new float[192];
		int size;
		int bones;

		void add(float... v) {
			// Checks run before copying, so a rejected vertex leaves the buffer unchanged; the
			// exception is caught in mesh.
			if (size + v.length > MAX_VERTICES * 9)
				throw new IllegalArgumentException("Cube mesh too large");
			for (float value : v)
				if (!Float.isFinite(value))
					throw new IllegalArgumentException("Non-finite Cube mesh");
			// Doubles but never past the cap: 192 floats become 384, 768 and so on up to 36864.
			if (size + v.length > data.length)
				data = Arrays.copyOf(data, Math.min(MAX_VERTICES * 9,
						Math.max(data.length * 2, size + v.length)));
			System.arraycopy(v, 0, data, size, v.length);
			size += v.length;
		}

		float[] finish() {
			return Arrays.copyOf(data, size);
		}
	}

	/**
	 * Applies rotations about Z, then Y, then X through Axis.rotation, skipping zero angles.
	 */
	private static void rotate(PoseStack p, float x, float y, float z) {
		if (z != 0)
			p.mulPose(Axis.ZP.rotation(z));
		if (y != 0)
			p.mulPose(Axis.YP.rotation(y));
		if (x != 0)
			p.mulPose(Axis.XP.rotation(x));
	}

	private static void cube(GeoCube c, PoseStack p, Builder out) {
		p.pushPose();
		Vec3 pivot = c.pivot();
		Vec3 r = c.rotation();
		// Rotates about the cube's pivot, converted from model units by dividing by 16; a pivot of
		// (8, 0, 0) puts the centre half a block along X.
		p.translate(pivot.x / 16, pivot.y / 16, pivot.z / 16);
		rotate(p, (float) r.x, (float) r.y, (float) r.z);
		p.translate(-pivot.x / 16, -pivot.y / 16, -pivot.z / 16);
		if (c.quads() != null)
			for (GeoQuad q : c.quads())
				if (q != null) {
					Vector3f n = p.last().normal().transform(new Vector3f(q.normal()));
					for (GeoVertex v : q.vertices()) {
						Vector4f v4 = p.last().pose().transform(new Vector4f(v.position().x(), v.position().y(), v.position().z(), 1));
						// The ninth float flags axes: bit 1 if size Y or Z is zero, bit 2 if X or
						// Z is zero, bit 4 if X or Y is zero; size (4, 0, 4) gives 5, a solid cube
						// 0.
						out.add(v4.x(), v4.y(), v4.z(), v.texU(), v.texV(), n.x(), n.y(), n.z(),
								(c.size().y() != 0.0D && c.size().z() != 0.0D ? 0 : 1)
										| (c.size().x() != 0.0D && c.size().z() != 0.0D ? 0 : 2)
										| (c.size().x() != 0.0D && c.size().y() != 0.0D ? 0 : 4));
					}
				}
		p.popPose();
	}

	public static void draw(float[] data, PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
		Vector3f normal = new Vector3f();
		float lastX = Float.NaN, lastY = Float.NaN, lastZ = Float.NaN;
		int lastFlat = -1;
		for (int i = 0; i < data.length; i += 9) {
			int flat = (int) data[i + 8];
			// The normal is retransformed only when the stored normal or flags change, which for
			// baked quads is usually once per quad.
			if (lastFlat != flat || lastX != data[i + 5] || lastY != data[i + 6] || lastZ != data[i + 7]) {
				lastFlat = flat;
				lastX = data[i + 5];
				lastY = data[i + 6];
				lastZ = data[i + 7];
				normal.set(lastX, lastY, lastZ);
				pose.normal().transform(normal);
				// Flagged axes get a non-negative normal component; with flag 5, a transformed
				// normal (-0.6, 0.8, 0) becomes (0.6, 0.8, 0).
				if ((flat & 1) != 0 && normal.x() < 0)
					normal.set(-normal.x(), normal.y(), normal.z());
				if ((flat & 2) != 0 && normal.y() < 0)
					normal.set(normal.x(), -normal.y(), normal.z());
				if ((flat & 4) != 0 && normal.z() < 0)
					normal.set(normal.x(), normal.y(), -normal.z());
			}
			// Passing the pose lets addVertex transform the baked position; the normal was already
			// transformed above.
			buffer.addVertex(pose, data[i], data[i + 1], data[i + 2]).setColor(color)
					.setUv(data[i + 3], data[i + 4]).setOverlay(overlay).setLight(light)
					.setNormal(normal.x(), normal.y(), normal.z());
		}
	}
}
