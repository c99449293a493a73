package net.lanvirel.client.renderer;

import net.minecraft.world.entity.Entity;

/** A renderer that can report the rest-pose size of an entity's model, in blocks. */
public interface GeckoRendererBoundsSource {
	/** Size on x, y and z in blocks; all zero for entities the renderer does not draw. */
	double[] geckoRendererDefaultBounds(Entity entity);
}
