/*
 * Draws the crawling entity with the vanilla slime model baked from the slime layer and a zero
 * shadow radius. Every instance uses the same single texture location.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.CrawlingRandomEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class CrawlingRandomRenderer extends MobRenderer<CrawlingRandomEntity, SlimeModel<CrawlingRandomEntity>> {
	/**
	 * Parsed once per renderer and returned for every entity.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public CrawlingRandomRenderer(EntityRendererProvider.Context context) {
		super(context, new SlimeModel<CrawlingRandomEntity>(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	public ResourceLocation getTextureLocation(CrawlingRandomEntity entity) {
		return entityTexture;
	}

}
