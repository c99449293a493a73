/*
 * Selects the spidermothdweller geometry and animation, and a texture, for SpiderMothEntity, and
 * shapes its bones on each animation pass. Asset ids under the entity subfolder are preferred when
 * GeckoLib's baked cache has them, and the flat ones are used otherwise. The texture comes from
 * the entity's texture string, with horrormothfixed as the default. BonePoseSupport.restore and
 * BonePoseSupport.apply bracket GeckoLib's own processing. Within that processing, a static
 * preview resets bones to rest, and normal rendering sets the head's pitch and yaw, with yaw held
 * at zero while the entity reports an ultimate facing target.
 */
package net.lanvirel.entity.model;

import java.util.Iterator;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderMothModel extends GeoModel<SpiderMothEntity> {
   /**
    * The entity-subfolder ids are used whenever they are baked, and the FLAT ids only cover their
    * absence.
    */
   private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
   private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");
   private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
   private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

   public ResourceLocation getModelResource(SpiderMothEntity animatable) {
      return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
   }

   public ResourceLocation getTextureResource(SpiderMothEntity animatable) {
      // Null, blank, "default" or "default texture" in any case give the horrormothfixed texture.
      // "wing" becomes "lanvirel:textures/entities/wing.png" and "textures/m/wing" becomes
      // "lanvirel:textures/m/wing.png". A value with a colon passes through unchanged.
      String raw = animatable.getTexture();
      if(raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
            String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
            if(!raw.contains(":") && !id.endsWith(".png")) {
               id = id + ".png";
            }

            // tryParse gives null rather than throwing when the id breaks ResourceLocation's
            // rules, so "Wing" turns into "lanvirel:textures/entities/Wing.png", fails on the
            // capital, and gets the horrormothfixed default. "wing.png" is not given a second
            // ".png".
            ResourceLocation resolved = ResourceLocation.tryParse(id);
            return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/horrormothfixed.png");
      } else {
            return ResourceLocation.tryParse("lanvirel:textures/entities/horrormothfixed.png");
      }
   }

   public ResourceLocation getAnimationResource(SpiderMothEntity animatable) {
      return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
   }

   public void setCustomAnimations(SpiderMothEntity animatable, long instanceId, AnimationState<SpiderMothEntity> animationState) {
      // Bone reset happens only when the preview is both active and static, and head tracking only
      // when no preview is active; an animated preview changes nothing here.
      if(animatable.geckoPreviewActive()) {
         if(animatable.geckoPreviewStatic()) {
               Iterator iterator = this.getAnimationProcessor().getRegisteredBones().iterator();

               while(iterator.hasNext()) {
                  GeoBone bone = (GeoBone)iterator.next();
                  // All three of rotation, position offset and scale are restored from the
                  // snapshot, and bones with no snapshot are left animated.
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
         // A missing "head" bone or missing entity model data leaves the head at its animated
         // rotation.
         GeoBone head = this.getAnimationProcessor().getBone("head");
         if(head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if(entityData != null) {
               // Degrees are scaled by about π/180 into radians, so a 45° pitch becomes about
               // 0.785, and this replaces the head's X rotation.
               head.setRotX(entityData.headPitch() * 0.017453292F);
               // While ultimateFacingTarget() is non-null, yaw is forced to 0, so the head faces
               // straight along the body even as its pitch keeps following the view.
               head.setRotY((animatable.ultimateFacingTarget() != null ? 0.0F : entityData.netHeadYaw()) * 0.017453292F);
            }
         }

      }
   }

   public void handleAnimations(SpiderMothEntity entity, long instanceId, AnimationState<SpiderMothEntity> state, float partialTick) {
      // Restore precedes GeckoLib's keyframe pass and apply follows it, so the changes from apply
      // sit on this frame's animated pose. The lookup gives apply null for names with no matching
      // bone.
      BonePoseSupport.restore();
      super.handleAnimations(entity, instanceId, state, partialTick);
      BonePoseSupport.apply(entity, (bone) -> this.getBone(bone).orElse(null));
   }
}
