/*
 * Draws the hitbox entity with the vanilla slime model and a shadow radius of zero. Every instance
 * is bound to one fixed texture resource.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.TormentorHitboxEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class TormentorHitboxRenderer extends MobRenderer<TormentorHitboxEntity, SlimeModel<TormentorHitboxEntity>> {

	/**
	 * Built once per renderer; getTextureLocation ignores its entity argument.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public TormentorHitboxRenderer(EntityRendererProvider.Context context) {
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);

	}

	public ResourceLocation getTextureLocation(TormentorHitboxEntity entity) {
		return entityTexture;
	}
}
