/*
 * Supplies GeckoLib with the geometry, animation and texture ids for SpiderMatriarchEntity, and
 * adjusts bone poses each frame. Geometry and animations come from the entity subfolders when
 * GeckoLib's baked cache holds them, and from the flat folders otherwise. The texture comes from
 * the entity's own texture string, with the egg image as the default. Each animation pass runs
 * BonePoseSupport.restore, then GeckoLib's own processing, then BonePoseSupport.apply; a static
 * preview snaps every bone back to its rest pose.
 */
package net.lanvirel.entity.model;

import java.util.Iterator;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.SpiderMatriarchEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SpiderMatriarchModel extends GeoModel<SpiderMatriarchEntity> {
   /**
    * The ids under the entity subfolder are preferred, and each FLAT id is used only when the
    * baked cache lacks its entity counterpart.
    */
   private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/spider_wolf.geo.json");
   private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/spider_wolf.animation.json");
   private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/spider_wolf.geo.json");
   private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/spider_wolf.animation.json");

   public ResourceLocation getModelResource(SpiderMatriarchEntity animatable) {
      // The cache is checked on every call, so the choice follows whatever models are baked at
      // that moment.
      return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
   }

   public ResourceLocation getTextureResource(SpiderMatriarchEntity animatable) {
      // A null or blank texture, or "default" or "default texture" in any case, gives the egg
      // texture. A bare "foo" becomes "lanvirel:textures/entities/foo.png" and "textures/x/foo"
      // becomes "lanvirel:textures/x/foo.png". A value with a colon is used as given, with no ".png"
      // added.
      String raw = animatable.getTexture();
      if(raw != null && !raw.isBlank() && !raw.equalsIgnoreCase("default") && !raw.equalsIgnoreCase("default texture")) {
            String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
            if(!raw.contains(":") && !id.endsWith(".png")) {
               id = id + ".png";
            }

            // tryParse returns null for an id that ResourceLocation rejects, so "Foo" gives
            // "lanvirel:textures/entities/Foo.png", whose upper-case letter fails and falls back
            // to the egg texture instead of throwing. A value that already ends in ".png", such as
            // "foo.png", gets no second suffix.
            ResourceLocation resolved = ResourceLocation.tryParse(id);
            return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/wolfspider3egg.png");
      } else {
            return ResourceLocation.tryParse("lanvirel:textures/entities/wolfspider3egg.png");
      }
   }

   public ResourceLocation getAnimationResource(SpiderMatriarchEntity animatable) {
      return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
   }

   public void setCustomAnimations(SpiderMatriarchEntity animatable, long instanceId, AnimationState<SpiderMatriarchEntity> animationState) {
      // Only an active, static preview changes any bones; an animated preview and normal rendering
      // leave the processed pose untouched.
      if(animatable.geckoPreviewActive()) {
         if(animatable.geckoPreviewStatic()) {
               Iterator iterator = this.getAnimationProcessor().getRegisteredBones().iterator();

               while(true) {
                  while(iterator.hasNext()) {
                        GeoBone bone = (GeoBone)iterator.next();
                        // Rotation, offset and scale are all copied from the snapshot, so the bone
                        // shows its rest pose; a bone with no snapshot keeps whatever the
                        // animation gave it.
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
         }
      } 
   }

   public void handleAnimations(SpiderMatriarchEntity entity, long instanceId, AnimationState<SpiderMatriarchEntity> state, float partialTick) {
      // Restore runs before GeckoLib's keyframe pass and apply runs after it, so the changes made
      // by apply land on top of this frame's animated pose. The lookup handed to apply yields null
      // for a bone name the model lacks.
      BonePoseSupport.restore();
      super.handleAnimations(entity, instanceId, state, partialTick);
      BonePoseSupport.apply(entity, (bone) -> this.getBone(bone).orElse(null));
   }
}
