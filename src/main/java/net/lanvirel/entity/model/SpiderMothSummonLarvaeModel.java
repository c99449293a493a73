/*
 * Chooses the spidermothdweller geometry and animation, and a texture, for
 * SpiderMothSummonLarvaeEntity, and adjusts its bones during each animation pass. Entity-subfolder
 * ids are used when GeckoLib's baked cache contains them, and flat-folder ids otherwise. The
 * texture follows the entity's texture string, falling back to the summonlarvae image. GeckoLib's
 * processing runs between BonePoseSupport.restore and BonePoseSupport.apply. Inside it, a static
 * preview returns every bone to its rest pose, and normal rendering aims the head from the
 * entity's pitch and yaw.
 */
package net.lanvirel.entity.model;

import java.util.Iterator;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothSummonLarvaeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderMothSummonLarvaeModel extends GeoModel<SpiderMothSummonLarvaeEntity> {
   /**
    * These entity-subfolder ids are tried first, and the FLAT ids are used only when the cache
    * lacks them.
    */
   private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
   private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");
   private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
   private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

   public ResourceLocation getModelResource(SpiderMothSummonLarvaeEntity animatable) {
      return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
   }

   public ResourceLocation getTextureResource(SpiderMothSummonLarvaeEntity animatable) {
      // Null, blank, "default" or "default texture" in any case select the summonlarvae texture.
      // "egg" becomes "lanvirel:textures/entities/egg.png", and "textures/s/egg" becomes
      // "lanvirel:textures/s/egg.png". A namespaced value with a colon is used as given, and no
      // ".png" suffix is added.
      String raw = animatable.getTexture();
      if(raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
            String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
            if(!raw.contains(":") && !id.endsWith(".png")) {
               id = id + ".png";
            }

            // tryParse returns null instead of throwing for an id that ResourceLocation refuses;
            // "Egg" becomes "lanvirel:textures/entities/Egg.png", is refused for its capital
            // letter, and yields the summonlarvae default. "egg.png" is left with one suffix.
            ResourceLocation resolved = ResourceLocation.tryParse(id);
            return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/summonlarvae.png");
      } else {
            return ResourceLocation.tryParse("lanvirel:textures/entities/summonlarvae.png");
      }
   }

   public ResourceLocation getAnimationResource(SpiderMothSummonLarvaeEntity animatable) {
      return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
   }

   public void setCustomAnimations(SpiderMothSummonLarvaeEntity animatable, long instanceId, AnimationState<SpiderMothSummonLarvaeEntity> animationState) {
      // The rest-pose reset needs both preview flags set, and head tracking runs only with the
      // preview off, so an animated preview changes nothing.
      if(animatable.geckoPreviewActive()) {
         if(animatable.geckoPreviewStatic()) {
               Iterator iterator = this.getAnimationProcessor().getRegisteredBones().iterator();

               while(iterator.hasNext()) {
                  GeoBone bone = (GeoBone)iterator.next();
                  // Rotation, offset and scale all come from the bone's initial snapshot, and a
                  // bone with no snapshot keeps its animated values.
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
         // Without a bone named "head", or without entity model data in the state, the head keeps
         // its keyframed rotation.
         GeoBone head = this.getAnimationProcessor().getBone("head");
         if(head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if(entityData != null) {
               // The degree values times about π/180 give radians, so a pitch of −20° becomes
               // about −0.349. Both setters overwrite the head's current rotation on that axis.
               head.setRotX(entityData.headPitch() * 0.017453292F);
               head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
         }

      }
   }

   public void handleAnimations(SpiderMothSummonLarvaeEntity entity, long instanceId, AnimationState<SpiderMothSummonLarvaeEntity> state, float partialTick) {
      // Restore runs ahead of GeckoLib's keyframe pass and apply after it, so apply acts on the
      // pose just computed. Its bone lookup returns null for names the model does not contain.
      BonePoseSupport.restore();
      super.handleAnimations(entity, instanceId, state, partialTick);
      BonePoseSupport.apply(entity, (bone) -> this.getBone(bone).orElse(null));
   }
}
