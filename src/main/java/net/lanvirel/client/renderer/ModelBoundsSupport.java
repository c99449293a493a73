/*
 * Reports model-derived entity sizes on the client thread. value finds the entity's renderer and,
 * if it is a GeckoRendererBoundsSource, asks it for default bounds. It caches the result per
 * entity for one game tick and picks the requested axes through ModelBoundsMath. model walks a
 * baked model's rest pose into bounds, cached per model instance. Both caches hold weak keys and
 * are emptied at 512 entries, when the client level changes, or when there is none.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public final class ModelBoundsSupport {
	private ModelBoundsSupport(){}

	private static final ConcurrentMap<Object, double[]> MODELS = new MapMaker().weakKeys().makeMap();
	private record Entry(long tick, double[] size) {}
	private static final ConcurrentMap<Entity, Entry> ENTITIES = new MapMaker().weakKeys().makeMap();
	private static WeakReference<Object> world = new WeakReference<>(null);

	public static double value(Entity entity, String axes) {
		Minecraft mc = Minecraft.getInstance();
		// Calls off the client thread get 0 and touch no cache.
		if(!mc.isSameThread())
			return 0;
		ClientLevel level = mc.level;
		if(level == null) {
			ENTITIES.clear();
			MODELS.clear();
			world.clear();
			return 0;
		}
		// Caches are tied to the current client level
		if(world.get() != level) {
			ENTITIES.clear();
			MODELS.clear();
			world = new WeakReference<>(level);
		}
		// A null or removed entity, or one from another level, gets 0.
		if(entity == null || entity.isRemoved() || entity.level() != level)
			return 0;
		long tick = level.getGameTime();
		Entry cached = ENTITIES.get(entity);
		// Within one game tick every call reuses the stored size.
		if(cached != null && cached.tick() == tick)
			return ModelBoundsMath.select(cached.size(), axes);
		double[] size = new double[3];
		try {
			var renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
			if(renderer instanceof GeckoRendererBoundsSource source)
				size = source.geckoRendererDefaultBounds(entity);
		} catch(RuntimeException ignored) {}
		// A null or wrong-length array from a renderer is replaced with zeros.
		if(size == null || size.length != 3)
			size = new double[3];
		// At 512 entries the whole cache is dropped, not a single entry.
		if(ENTITIES.size() >= 512)
			ENTITIES.clear();
		ENTITIES.put(entity, new Entry(tick, size));
		return ModelBoundsMath.select(size, axes);
	}

	public static double[] scaled(double[] bounds, double x, double y, double z) {
		if(!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			return new double[3];
		// Absolute values keep mirrored scales from producing negative sizes; bounds 2 with x =
		// -1.5 gives 3.
		return new double[]{bounds[0] * Math.abs(x), bounds[1] * Math.abs(y), bounds[2] * Math.abs(z)};
	}

	public static double[] model(BakedGeoModel model) {
		// Weak keys compare by identity, so each model instance is measured once.
		double[] cached = MODELS.get(model);
		if(cached != null)
			return cached;
		ModelBoundsMath.Bounds bounds = new ModelBoundsMath.Bounds();
		for(GeoBone bone : model.topLevelBones())
			walk(bone, new ModelBoundsMath.Frame(), bounds, 0);
		double[] size = bounds.result();
		if(MODELS.size() >= 512)
			MODELS.clear();
		MODELS.put(model, size);
		return size;
	}

	// Accumulates cube vertices of the bone's rest pose, skipping the hitbox and name tag bones
	private static void walk(GeoBone bone, ModelBoundsMath.Frame parent, ModelBoundsMath.Bounds bounds, int depth) {
		// The walk stops for any bone whose depth bounds.enter rejects.
		if(!bounds.enter(depth))
			return;
		ModelBoundsMath.Frame frame = new ModelBoundsMath.Frame(parent);
		BoneSnapshot initial = bone.getInitialSnapshot();
		if(initial == null) {
			// A bone without an initial snapshot marks the whole result invalid.
			bounds.invalid = true;
			return;
		}
		// Pivots and offsets are in sixteenths of a block.
		double px = bone.getPivotX() / 16d, py = bone.getPivotY() / 16d, pz = bone.getPivotZ() / 16d;
		// Offset first (X negated), then rotate and scale about the pivot.
		frame.translate(-initial.getOffsetX() / 16d, initial.getOffsetY() / 16d, initial.getOffsetZ() / 16d)
				.translate(px, py, pz)
				.rotate(initial.getRotX(), initial.getRotY(), initial.getRotZ())
				.scale(initial.getScaleX(), initial.getScaleY(), initial.getScaleZ())
				.translate(-px, -py, -pz);
		// These are the same two bones the renderer hides.
		if(!bone.getName().equals("hitbox") && !bone.getName().equals("tag_name")) {
			for(GeoCube cube : bone.getCubes()) {
				ModelBoundsMath.Frame cf = new ModelBoundsMath.Frame(frame);
				Vec3 pivot = cube.pivot();
				Vec3 rotation = cube.rotation();
				// Each cube rotates about its own pivot in a copied frame, so siblings are
				// unaffected.
				cf.translate(pivot.x() / 16d, pivot.y() / 16d, pivot.z() / 16d)
						.rotate(rotation.x(), rotation.y(), rotation.z())
						.translate(-pivot.x() / 16d, -pivot.y() / 16d, -pivot.z() / 16d);
				if(cube.quads() != null)
					for(GeoQuad quad : cube.quads())
						if(quad != null)
							for(GeoVertex vertex : quad.vertices())
								bounds.point(cf, vertex.position().x(), vertex.position().y(), vertex.position().z());
			}
		}
		// Children receive the bone frame without any cube rotation, and they are walked even
		// under the skipped bones.
		for(GeoBone child : bone.getChildBones())
			walk(child, frame, bounds, depth + 1);
	}
}
