/*
 * Draws the entity as a vanilla slime model shrunk to a tenth of its size, with no shadow and one
 * fixed texture shared by every instance.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lanvirel.entity.RepellantEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class RepellantRenderer extends MobRenderer<RepellantEntity, SlimeModel<RepellantEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/scorpioidglow.png");

	public RepellantRenderer(EntityRendererProvider.Context context) {
		// The 0 shadow radius means no shadow is drawn.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	protected void scale(RepellantEntity entity, PoseStack poseStack, float partialTick) {
		// Overrides MobRenderer's scale hook and applies 0.1 on every axis regardless of entity
		// state, so the model is one tenth of its size.
		poseStack.scale(0.1f, 0.1f, 0.1f);
	}

	@Override
	public ResourceLocation getTextureLocation(RepellantEntity entity) {
		return entityTexture;
	}
}
