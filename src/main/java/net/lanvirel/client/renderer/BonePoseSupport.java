/*
 * Keeps pose overrides per animatable and lays them on live GeckoLib bones one frame at a time.
 * set and clear edit the stored overrides. apply writes them and records every bone it touches in
 * one shared undo list, and restore replays that list. The list is static and covers every
 * animatable, so one restore undoes every apply since the last restore.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Per-bone pose overrides set for an animatable and laid over its animated pose. Models call
 * restore before GeckoLib computes the frame and apply after it, so applied poses sit on top of
 * the fresh animation and never leak into the next frame.
 */
public final class BonePoseSupport {
	private BonePoseSupport() {
	}

	/**
	 * An override for one bone: rotation in radians, position offset and scale as GeckoLib stores
	 * them. A NaN component keeps the animated value.
	 */
	public record Pose(float rotX, float rotY, float rotZ, float posX, float posY, float posZ, float scaleX, float scaleY, float scaleZ) {
	}

	// What a bone held before apply wrote over it.
	private record Saved(GeoBone bone, float[] values) {
	}

	/** Overrides per animatable; weak keys compare by identity and drop removed entities. */
	private static final ConcurrentMap<Object, Map<String, Pose>> POSES = new MapMaker().weakKeys().makeMap();
	/** Bones changed by the last apply, in the order they were changed. */
	private static final List<Saved> APPLIED = new ArrayList<>();

	/** Sets the override of one bone of the animatable; a null pose removes it. */
	public static void set(Object animatable, String bone, Pose pose) {
		if (animatable == null || bone == null)
			return;
		Map<String, Pose> poses = POSES.computeIfAbsent(animatable, key -> new ConcurrentHashMap<>());
		if (pose == null)
			poses.remove(bone);
		else
			poses.put(bone, pose);
		// Drops the animatable once its last override goes, so no empty map is left, even after
		// removing a bone that had no override.
		if (poses.isEmpty())
			POSES.remove(animatable);
	}

	/** Removes every override of the animatable. */
	public static void clear(Object animatable) {
		if (animatable != null)
			POSES.remove(animatable);
	}

	/** Puts the bones changed by the last apply back to the values they had before it. */
	public static void restore() {
		// Newest first: if a bone was written twice, its oldest saved values are written last,
		// leaving what it held before any apply.
		for (int i = APPLIED.size() - 1; i >= 0; i--) {
			Saved saved = APPLIED.get(i);
			write(saved.bone(), saved.values());
		}
		// Emptied so that a second restore writes nothing.
		APPLIED.clear();
	}

	/**
	 * Writes the animatable's overrides onto the bones the lookup finds, remembering the values
	 * they replace. Bone names missing from the model reach the lookup's result as null and are
	 * skipped.
	 */
	public static void apply(Object animatable, Function<String, GeoBone> lookup) {
		if (animatable == null || lookup == null)
			return;
		Map<String, Pose> poses = POSES.get(animatable);
		if (poses == null)
			return;
		for (Map.Entry<String, Pose> entry : poses.entrySet()) {
			GeoBone bone = lookup.apply(entry.getKey());
			if (bone == null)
				continue;
			float[] before = read(bone);
			// Saved before the write, so restore can bring back the animated values.
			APPLIED.add(new Saved(bone, before));
			Pose p = entry.getValue();
			float[] target = {p.rotX(), p.rotY(), p.rotZ(), p.posX(), p.posY(), p.posZ(), p.scaleX(), p.scaleY(), p.scaleZ()};
			for (int i = 0; i < target.length; i++)
				if (Float.isNaN(target[i]))
					target[i] = before[i];
			write(bone, target);
		}
	}

	/**
	 * Index order 0 to 8 is rotation x, y, z, then position x, y, z, then scale x, y, z; write
	 * uses the same order.
	 */
	static float[] read(GeoBone bone) {
		return new float[] {bone.getRotX(), bone.getRotY(), bone.getRotZ(), bone.getPosX(), bone.getPosY(), bone.getPosZ(), bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()};
	}

	static void write(GeoBone bone, float[] v) {
		bone.setRotX(v[0]);
		bone.setRotY(v[1]);
		bone.setRotZ(v[2]);
		bone.setPosX(v[3]);
		bone.setPosY(v[4]);
		bone.setPosZ(v[5]);
		bone.setScaleX(v[6]);
		bone.setScaleY(v[7]);
		bone.setScaleZ(v[8]);
	}
}
