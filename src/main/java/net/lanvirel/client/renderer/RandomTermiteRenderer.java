/*
 * Draws the entity with the vanilla slime model, no shadow, and a single fixed texture returned
 * for every instance.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.RandomTermiteEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class RandomTermiteRenderer extends MobRenderer<RandomTermiteEntity, SlimeModel<RandomTermiteEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public RandomTermiteRenderer(EntityRendererProvider.Context context) {
		// The final argument is the shadow radius; 0 disables the shadow.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	public ResourceLocation getTextureLocation(RandomTermiteEntity entity) {
		return entityTexture;
	}
}
