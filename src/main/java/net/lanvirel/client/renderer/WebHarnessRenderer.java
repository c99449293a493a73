/*
 * Draws the harness entity with the vanilla cod model at half size and no shadow. Every instance
 * uses one fixed texture location in the mod's namespace.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lanvirel.entity.WebHarnessEntity;
import net.minecraft.client.model.CodModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class WebHarnessRenderer extends MobRenderer<WebHarnessEntity, CodModel<WebHarnessEntity>> {
  private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

  public WebHarnessRenderer(EntityRendererProvider.Context context) {
    // A shadow radius of 0 means no shadow is cast.
    super(context, new CodModel(context.bakeLayer(ModelLayers.COD)), 0);
  }

  @Override
  protected void scale(WebHarnessEntity entity, PoseStack poseStack, float partialTick) {
    // Halves the model uniformly on all three axes.
    float scale = 0.5f;
    poseStack.scale(scale, scale, scale);
  }

  @Override
  public ResourceLocation getTextureLocation(WebHarnessEntity entity) {
    // The same texture is returned for every entity.
    return entityTexture;
  }
}
