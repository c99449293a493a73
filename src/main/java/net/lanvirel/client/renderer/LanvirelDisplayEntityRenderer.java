/*
 * Draws the display entity with the vanilla slime model, a fixed texture and no shadow.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.LanvirelDisplayEntityEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LanvirelDisplayEntityRenderer extends MobRenderer<LanvirelDisplayEntityEntity, SlimeModel<LanvirelDisplayEntityEntity>> {
	/**
	 * The same texture is used for every instance.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public LanvirelDisplayEntityRenderer(EntityRendererProvider.Context context) {
		// A shadow radius of 0 turns the shadow off.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	public ResourceLocation getTextureLocation(LanvirelDisplayEntityEntity entity) {
		return entityTexture;
	}
}
