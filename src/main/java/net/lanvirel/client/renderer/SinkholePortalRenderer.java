/*
 * Draws the sinkhole portal with the vanilla slime model, no shadow and one fixed texture for
 * every entity.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.SinkholePortalEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class SinkholePortalRenderer extends MobRenderer<SinkholePortalEntity, SlimeModel<SinkholePortalEntity>> {

	/**
	 * Parsed once per renderer and returned for every instance.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public SinkholePortalRenderer(EntityRendererProvider.Context context) {
		// The final zero is the shadow radius.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0);
	}

	@Override
    public ResourceLocation getTextureLocation(SinkholePortalEntity entity) {
        return entityTexture;
    }

}
