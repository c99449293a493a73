/*
 * Draws the ascend sphere entity with the spider moth model, a fixed texture path and a zero
 * shadow radius.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.lanvirel.entity.AscendSphereAnimEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AscendSphereAnimRenderer extends MobRenderer<AscendSphereAnimEntity, ModelSpiderMothEntity<AscendSphereAnimEntity>> {
	/**
	 * The same texture is returned for every instance, whatever the entity's state.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public AscendSphereAnimRenderer(EntityRendererProvider.Context context) {
		// The final 0 argument is the shadow radius.
		super(context, new ModelSpiderMothEntity<>(context.bakeLayer(ModelSpiderMothEntity.LAYER_LOCATION)), 0);
	}

	@Override
	public ResourceLocation getTextureLocation(AscendSphereAnimEntity entity) {
		return this.entityTexture;
	}
}
