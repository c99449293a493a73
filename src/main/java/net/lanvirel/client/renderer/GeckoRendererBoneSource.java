package net.lanvirel.client.renderer;

import java.util.Map;

import net.minecraft.world.entity.Entity;

/** A renderer that can report the animated pose of an entity's bones as world-space frames. */
public interface GeckoRendererBoneSource {
	/**
	 * Samples the animated pose of the requested bones as world-space frames. Entities the renderer
	 * does not draw give an empty map.
	 */
	Map<String, GeckoRendererBoneFrame> geckoRendererBones(Entity entity, float partialTick);
}
