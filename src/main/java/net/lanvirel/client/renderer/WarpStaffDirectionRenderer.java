/*
 * Draws the warp staff direction entity with the vanilla slime model baked from the slime layer,
 * always using a fixed texture path named invisible.png.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.WarpStaffDirectionEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class WarpStaffDirectionRenderer extends MobRenderer<WarpStaffDirectionEntity, SlimeModel<WarpStaffDirectionEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

	public WarpStaffDirectionRenderer(EntityRendererProvider.Context context) {
		// The final 0f is the shadow radius, so no ground shadow is drawn.
		super(context, new SlimeModel<>(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
    public ResourceLocation getTextureLocation(WarpStaffDirectionEntity entity) {
        return this.entityTexture;
	}
}
