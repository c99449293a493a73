/*
 * Draws the entity with the vanilla slime model and no shadow, using one fixed texture for every
 * instance.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.InsaneModeSpawnsEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class InsaneModeSpawnsRenderer extends MobRenderer<InsaneModeSpawnsEntity, SlimeModel<InsaneModeSpawnsEntity>> {
	/**
	 * Parsed once per renderer and returned for every entity.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public InsaneModeSpawnsRenderer(EntityRendererProvider.Context context) {
		// A shadow radius of zero means no shadow is drawn.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	public ResourceLocation getTextureLocation(InsaneModeSpawnsEntity entity) {
		return this.entityTexture;
	}
}
