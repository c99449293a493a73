/*
 * Draws the time distortion wave entity with vanilla's baked slime model and a zero shadow radius,
 * always binding one fixed texture.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.TimeDistortionWaveEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class TimeDistortionWaveRenderer extends MobRenderer<TimeDistortionWaveEntity, SlimeModel<TimeDistortionWaveEntity>> {

  /**
   * Parsed once per renderer and returned for every entity.
   */
  private final ResourceLocation entityTexture = ResourceLocation.parse("lanvirel:textures/entities/invisible.png");

  public TimeDistortionWaveRenderer(EntityRendererProvider.Context context) {
    super(context, new SlimeModel<>(context.bakeLayer(ModelLayers.SLIME)), 0f);
  }

  @Override
  public ResourceLocation getTextureLocation(TimeDistortionWaveEntity entity) {
    return entityTexture;
  }
}
