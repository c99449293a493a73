/*
 * Helpers the renderers share when sampling bone frames. Callers record the bones they need with
 * request. A renderer reads them back with requestedBones, turns them into the bones to walk with
 * selectedHierarchy, and builds the root frame from its pose stack with modelFrame. Requests sit
 * in a weak-keyed map, so they go with the entity.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared pieces of the renderers' bone-frame sampling: the model-root frame, the per-entity bone
 * request, and the hierarchy a request selects.
 */
public final class GeckoRendererSources {
	private GeckoRendererSources() {
	}

	/** Map key of the model-root frame; the '$' keeps it apart from bone names. */
	public static final String MODEL_FRAME = "$model";

	/** Deepest bone chain followed when selecting a hierarchy. */
	private static final int MAX_DEPTH = 128;

	/** Bones each entity's consumers asked for; weak keys compare entities by identity. */
	private static final ConcurrentMap<Entity, Set<String>> REQUESTS = new MapMaker().weakKeys().makeMap();

	/**
	 * Frame of the current pose: its origin offset by the entity's world position, and the images
	 * of the unit axes minus the image of the origin.
	 */
	public static GeckoRendererBoneFrame modelFrame(PoseStack stack, Vec3 worldOrigin) {
		Matrix4f m = stack.last().pose();
		// The image of the origin is the matrix's translation.
		Vector3f p = m.transformPosition(new Vector3f());
		Vector3f x = m.transformPosition(new Vector3f(1, 0, 0));
		Vector3f y = m.transformPosition(new Vector3f(0, 1, 0));
		Vector3f z = m.transformPosition(new Vector3f(0, 0, 1));
		// Subtracting p leaves only rotation and scale. A pose that moves up 1 and scales by 2
		// gives p (0, 1, 0), an x image of (2, 1, 0) and an x axis of (2, 0, 0).
		return new GeckoRendererBoneFrame(worldOrigin.add(p.x, p.y, p.z), new Vec3(x.x - p.x, x.y - p.y, x.z - p.z), new Vec3(y.x - p.x, y.y - p.y, y.z - p.z),
				new Vec3(z.x - p.x, z.y - p.y, z.z - p.z));
	}

	/**
	 * Asks the entity's renderer to report only these bones. A null or empty set drops the
	 * request, so every bone is reported again.
	 */
	public static void request(Entity entity, Collection<String> bones) {
		if (entity == null)
			return;
		// Set.copyOf stores a copy, so later changes to the caller's collection have no effect.
		if (bones == null || bones.isEmpty())
			REQUESTS.remove(entity);
		else
			REQUESTS.put(entity, Set.copyOf(bones));
	}

	/** The bones requested for this entity, or null when none were, which means every bone. */
	public static Set<String> requestedBones(Entity entity) {
		return entity == null ? null : REQUESTS.get(entity);
	}

	/**
	 * Restricts the walk to the requested bones and the bones that lead to them. Returns null when
	 * requested is null, so every bone is walked. The set compares bones by identity.
	 */
	public static <T> Set<T> selectedHierarchy(List<T> roots, Set<String> requested, Function<T, String> name, Function<T, ? extends Collection<T>> children) {
		if (requested == null)
			return null;
		Set<T> selected = Collections.newSetFromMap(new IdentityHashMap<>());
		if (roots != null)
			for (T root : roots)
				select(root, requested, name, children, selected, 0);
		return selected;
	}

	// True when the bone or one of its descendants is requested; such bones are added.
	private static <T> boolean select(T bone, Set<String> requested, Function<T, String> name, Function<T, ? extends Collection<T>> children, Set<T> selected, int depth) {
		// The depth limit ends the walk even if children form a loop; bones deeper than 128 are
		// never selected.
		if (bone == null || depth > MAX_DEPTH)
			return false;
		boolean keep = requested.contains(name.apply(bone));
		Collection<T> kids = children.apply(bone);
		if (kids != null)
			for (T child : kids)
				keep |= select(child, requested, name, children, selected, depth + 1);
		if (keep)
			selected.add(bone);
		return keep;
	}
}
