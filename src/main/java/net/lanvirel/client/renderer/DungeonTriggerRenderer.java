/*
 * Renders the dungeon trigger mob with the vanilla slime model and always returns one fixed
 * texture from the lanvirel namespace.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.DungeonTriggerEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class DungeonTriggerRenderer extends MobRenderer<DungeonTriggerEntity, SlimeModel<DungeonTriggerEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public DungeonTriggerRenderer(EntityRendererProvider.Context context) {
		// A shadow radius of 0 means no shadow is drawn under the entity.
		super(context, new SlimeModel<DungeonTriggerEntity>(context.bakeLayer(ModelLayers.SLIME)), 0);
	}

	@Override
	public ResourceLocation getTextureLocation(DungeonTriggerEntity entity) {
		return entityTexture;
	}
}
