/*
 * Draws the entity through a standard mob renderer with the spider moth model baked from its
 * layer, no shadow, and one fixed texture.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.lanvirel.entity.SphereAnimEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class SphereAnimRenderer extends MobRenderer<SphereAnimEntity, ModelSpiderMothEntity<SphereAnimEntity>> {
	/**
	 * Parsed once and returned for every entity.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public SphereAnimRenderer(EntityRendererProvider.Context context) {
		super(context, new ModelSpiderMothEntity<SphereAnimEntity>(context.bakeLayer(ModelSpiderMothEntity.LAYER_LOCATION)), 0f);
	}

	@Override
	public ResourceLocation getTextureLocation(SphereAnimEntity entity) {
		return this.entityTexture;
	}
}
