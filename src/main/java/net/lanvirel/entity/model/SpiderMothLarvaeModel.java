/*
 * Picks the spidermothdweller geometry and animation, plus a texture, for SpiderMothLarvaeEntity,
 * and adjusts its bones during each animation pass. The entity-subfolder asset ids are used when
 * GeckoLib's baked cache contains them, and the flat-folder ids otherwise. The texture follows the
 * entity's texture string, with the spidermothlarvae image as the default. handleAnimations wraps
 * GeckoLib's processing between BonePoseSupport.restore and BonePoseSupport.apply. Within it, a
 * static preview puts every bone at rest, and ordinary rendering points the head using the
 * entity's pitch and yaw.
 */
package net.lanvirel.entity.model;

import java.util.Iterator;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMothLarvaeEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SpiderMothLarvaeModel extends GeoModel<SpiderMothLarvaeEntity> {
   /**
    * The geometry and animation ids here prefer the entity subfolder, and the FLAT ids serve only
    * when those are missing from the cache.
    */
   private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spidermothdweller.geo.json");
   private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spidermothdweller.animation.json");
   private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spidermothdweller.geo.json");
   private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spidermothdweller.animation.json");

   public ResourceLocation getModelResource(SpiderMothLarvaeEntity animatable) {
      return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
   }

   public ResourceLocation getTextureResource(SpiderMothLarvaeEntity animatable) {
      // Null, blank, "default" or "default texture" in any case select the larvae texture. "grub"
      // maps to "lanvirel:textures/entities/grub.png" and "textures/a/grub" to
      // "lanvirel:textures/a/grub.png". An id already holding a colon is kept as it is, with no
      // ".png" added.
      String raw = animatable.getTexture();
      if(raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
            String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
            if(!raw.contains(":") && !id.endsWith(".png")) {
               id = id + ".png";
            }

            // tryParse yields null on an id that breaks ResourceLocation's character rules, such
            // as "Grub" becoming "lanvirel:textures/entities/Grub.png"; that case returns the
            // larvae default instead of throwing. "grub.png" keeps its single suffix.
            ResourceLocation resolved = ResourceLocation.tryParse(id);
            return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/spidermothlarvae.png");
      } else {
            return ResourceLocation.tryParse("lanvirel:textures/entities/spidermothlarvae.png");
      }
   }

   public ResourceLocation getAnimationResource(SpiderMothLarvaeEntity animatable) {
      return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
   }

   public void setCustomAnimations(SpiderMothLarvaeEntity animatable, long instanceId, AnimationState<SpiderMothLarvaeEntity> animationState) {
      // Nothing is changed in an active preview that is not static; rest-pose reset needs both
      // flags, and head tracking needs the preview to be off.
      if(animatable.geckoPreviewActive()) {
         if(animatable.geckoPreviewStatic()) {
               Iterator iterator = this.getAnimationProcessor().getRegisteredBones().iterator();

               while(iterator.hasNext()) {
                  GeoBone bone = (GeoBone)iterator.next();
                  // Rotation, offset and scale are copied from the bone's initial snapshot, and
                  // bones lacking one keep their animated values.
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
         // If the model has no "head" bone, or the state holds no entity model data, the head
         // keeps its animated rotation.
         GeoBone head = this.getAnimationProcessor().getBone("head");
         if(head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if(entityData != null) {
               // The degree values are multiplied by about π/180 to get radians, so a yaw of 90°
               // becomes about 1.571. These setters overwrite the head's current X and Y rotation.
               head.setRotX(entityData.headPitch() * 0.017453292F);
               head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
         }

      }
   }

   public void handleAnimations(SpiderMothLarvaeEntity entity, long instanceId, AnimationState<SpiderMothLarvaeEntity> state, float partialTick) {
      // Restore is called before GeckoLib's keyframe pass and apply after it, so the changes from
      // apply land on the freshly animated pose. The lookup hands apply null for a bone name not
      // found in the model.
      BonePoseSupport.restore();
      super.handleAnimations(entity, instanceId, state, partialTick);
      BonePoseSupport.apply(entity, (bone) -> this.getBone(bone).orElse(null));
   }
}
