/*
 * Draws the spawner entity with the vanilla slime model, no shadow, and one fixed texture for
 * every instance.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.AnyDimensionSpawnerEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AnyDimensionSpawnerRenderer extends MobRenderer<AnyDimensionSpawnerEntity, SlimeModel<AnyDimensionSpawnerEntity>> {
	/**
	 * Parsed once per renderer and returned unchanged for every entity.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public AnyDimensionSpawnerRenderer(EntityRendererProvider.Context context) {
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	public ResourceLocation getTextureLocation(AnyDimensionSpawnerEntity entity) {
		return entityTexture;
	}
}
