/*
 * Resolves the draconicvoidlasher geometry, animation and texture for SpiderMothDwellerEntity, and
 * shapes its bone pose each frame. Geometry and animation ids prefer the entity subfolder when
 * GeckoLib's baked cache has them, and fall back to the flat folder otherwise. The texture is
 * taken from the entity's texture string, with the draconicvoidlasher image as the default. Every
 * pass runs BonePoseSupport.restore, then GeckoLib's processing, then BonePoseSupport.apply.
 * Inside that pass, a static preview resets the bones to rest, while normal rendering turns the
 * head bone by the entity's head pitch and yaw.
 */
package net.lanvirel.entity.model;

import java.util.Iterator;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothDwellerEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderMothDwellerModel extends GeoModel<SpiderMothDwellerEntity> {
   /**
    * The entity-subfolder ids win whenever they are baked, and the FLAT pair is only a fallback.
    */
   private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/draconicvoidlasher.geo.json");
   private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/draconicvoidlasher.animation.json");
   private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/draconicvoidlasher.geo.json");
   private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/draconicvoidlasher.animation.json");

   public ResourceLocation getModelResource(SpiderMothDwellerEntity animatable) {
      return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
   }

   public ResourceLocation getTextureResource(SpiderMothDwellerEntity animatable) {
      // "default", "default texture" in any case, null or blank all give the stock texture. A bare
      // "bar" resolves to "lanvirel:textures/entities/bar.png". A value starting "textures/" gets
      // only the namespace and ".png". One with a colon is used untouched.
      String raw = animatable.getTexture();
      if(raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
            String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
            if(!raw.contains(":") && !id.endsWith(".png")) {
               id = id + ".png";
            }

            // An id that ResourceLocation rejects makes tryParse return null rather than throw;
            // "Bar", for example, keeps its capital in "lanvirel:textures/entities/Bar.png" and so
            // falls back to the stock texture. Input already ending in ".png" is not suffixed
            // twice.
            ResourceLocation resolved = ResourceLocation.tryParse(id);
            return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/draconicvoidlasher.png");
      } else {
            return ResourceLocation.tryParse("lanvirel:textures/entities/draconicvoidlasher.png");
      }
   }

   public ResourceLocation getAnimationResource(SpiderMothDwellerEntity animatable) {
      return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
   }

   public void setCustomAnimations(SpiderMothDwellerEntity animatable, long instanceId, AnimationState<SpiderMothDwellerEntity> animationState) {
      // There are three cases: a static preview resets bones, an animated preview leaves the
      // processed pose alone, and with no preview the head follows the entity's view.
      if(animatable.geckoPreviewActive()) {
         if(animatable.geckoPreviewStatic()) {
               Iterator iterator = this.getAnimationProcessor().getRegisteredBones().iterator();

               while(iterator.hasNext()) {
                  GeoBone bone = (GeoBone)iterator.next();
                  // Rotation, position offset and scale all come from the initial snapshot, and a
                  // bone without a snapshot is skipped.
                  BoneSnapshot snapshot = bone.getInitialSnapshot();
                  if(snapshot != null) {
                        bone.setRotX(snapshot.getRotX());
                        bone.setRotY(snapshot.getRotY());
                        bone.setRotZ(snapshot.getRotZ());
                        bone.setPosX(snapshot.getOffsetX());
                        bone.setPosY(snapshot.getOffsetY());
                        bone.setPosZ(snapshot.getOffsetZ());
                        bone.setScaleX(snapshot.getScaleX());
                        bone.setScaleY(snapshot.getScaleY());
                        bone.setScaleZ(snapshot.getScaleZ());
                  }
               }

               return;
         }
      } else {
         // Tracking is skipped when the model has no bone named "head" or when the state carries
         // no entity model data.
         GeoBone head = this.getAnimationProcessor().getBone("head");
         if(head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if(entityData != null) {
               // Pitch and yaw arrive in degrees and are scaled by about π/180 into radians, so a
               // 30° pitch becomes about 0.524. These setters replace the head's current X and Y
               // rotation.
               head.setRotX(entityData.headPitch() * 0.017453292F);
               head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
         }

      }
   }

   public void handleAnimations(SpiderMothDwellerEntity entity, long instanceId, AnimationState<SpiderMothDwellerEntity> state, float partialTick) {
      // Restore comes before GeckoLib's keyframe pass and apply after it, so apply works on this
      // frame's animated pose. Its lookup returns null for any name that matches no bone.
      BonePoseSupport.restore();
      super.handleAnimations(entity, instanceId, state, partialTick);
      BonePoseSupport.apply(entity, (bone) -> this.getBone(bone).orElse(null));
   }
}
