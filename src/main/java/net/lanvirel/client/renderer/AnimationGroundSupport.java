/*
 * Collects debug ground markers. mark chooses which bones of an entity get markers, the renderer
 * checks debugDrawEnabled and then calls debugDraw per bone, and markers reads back the latest
 * drawn points. Both maps are concurrent with weak keys, so their entries go when the entity is
 * collected.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Debug markers for animation ground contact. Off for every entity until bones are marked on it;
 * while on, the renderer hands the world position of each marked bone's pivot to debugDraw, which
 * draws a small box there in the frame and keeps the latest point per bone.
 */
public final class AnimationGroundSupport {
	private AnimationGroundSupport() {
	}

	/** A marker point: where the bone's pivot was drawn, and at which partial tick. */
	public record Marker(Vec3 position, float partialTick) {
	}

	/** The marker box's edge: two pixels. */
	private static final double MARKER_SIZE = 2 / 16.0;
	/**
	 * Bones to mark, per entity; weak keys compare entities by identity.
	 */
	private static final ConcurrentMap<Entity, Set<String>> MARKED = new MapMaker().weakKeys().makeMap();
	/**
	 * Latest marker per bone, per entity; only debugDraw fills it.
	 */
	private static final ConcurrentMap<Entity, Map<String, Marker>> POINTS = new MapMaker().weakKeys().makeMap();

	/** Turns ground debug drawing on for these bones of the entity; null or empty turns it off. */
	public static void mark(Entity entity, Collection<String> bones) {
		if (entity == null)
			return;
		// Any change of marked bones drops the old points, so markers never mixes two bone sets.
		POINTS.remove(entity);
		if (bones == null || bones.isEmpty())
			MARKED.remove(entity);
		else
			MARKED.put(entity, Set.copyOf(bones));
	}

	/** Whether ground debug drawing is on for the entity. */
	public static boolean debugDrawEnabled(Entity entity) {
		return entity != null && MARKED.containsKey(entity);
	}

	/** Whether the bone asks for a marker while the entity's ground debug drawing is on. */
	public static boolean debugDrawMarker(Entity entity, String boneName) {
		Set<String> bones = entity == null ? null : MARKED.get(entity);
		return bones != null && bones.contains(boneName);
	}

	/**
	 * Draws a red box around the world-space pivot of a marked bone, relative to the main camera as the level's draws are,
	 * into the client's line batch, and records the point; non-finite points are ignored.
	 */
	public static void debugDraw(Entity entity, String boneName, double x, double y, double z, float partialTick) {
		if (!debugDrawMarker(entity, boneName) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			return;
		Minecraft minecraft = Minecraft.getInstance();
		Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
		// The box is centred on the pivot minus the camera position, e.g. a pivot at (10, 64, 5)
		// with the camera at (8, 65, 5) gives (2, -1, 0).
		AABB box = AABB.ofSize(new Vec3(x, y, z).subtract(camera), MARKER_SIZE, MARKER_SIZE, MARKER_SIZE);
		// A fresh PoseStack adds no transform, so the camera-relative box goes straight into the
		// line buffer in opaque red.
		LevelRenderer.renderLineBox(new PoseStack(), minecraft.renderBuffers().bufferSource().getBuffer(RenderType.lines()), box, 1F, 0F, 0F, 1F);
		// Overwrites the bone's previous point, keeping one marker per bone.
		POINTS.computeIfAbsent(entity, key -> new ConcurrentHashMap<>()).put(boneName, new Marker(new Vec3(x, y, z), partialTick));
	}

	/** The latest marker per bone for the entity (a copy); empty when none was drawn. */
	public static Map<String, Marker> markers(Entity entity) {
		Map<String, Marker> points = entity == null ? null : POINTS.get(entity);
		// Because of the copy, later draws do not change a map already returned.
		return points == null ? Map.of() : Map.copyOf(points);
	}
}
