/*
 * Chooses geometry, animation and texture for the summoned tormentor, and the entity's model
 * profile can swap in another tier's assets. Geometry and animation each try four ids in order:
 * the profile's subfolder file, the profile's flat file, the default subfolder file, then the
 * default flat file. The first id baked in GeckoLibCache wins, and the last one is returned
 * without a check. Profile ids are built once at class initialization by profileIdentifier and
 * picked by profileResource. handleAnimations runs the parent animation pass between
 * BonePoseSupport.restore and apply.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TormentorSummonModel extends GeoModel<TormentorSummonEntity> {
   private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/tormentor.geo.json");
   private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/tormentor.animation.json");
   private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/tormentor.geo.json");
   private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/tormentor.animation.json");

   public ResourceLocation getModelResource(TormentorSummonEntity animatable) {
      // Example: with profile "tormentor_t3" and only "lanvirel:geo/tormentor_t3.geo.json" baked,
      // this first try misses and the second returns that flat id. An unknown profile yields null
      // on both tries and drops to the default tormentor paths.
      ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
      if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) {
         return selected;
      } else {
         selected = profileResource(animatable.getModelProfile(), "model", true);
         if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) {
            return selected;
         } else {
            return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
         }
      }
   }

   public ResourceLocation getTextureResource(TormentorSummonEntity animatable) {
      String raw = animatable.getTexture();
      // Only the exact default name goes through profileTexture. If that returns null or blank,
      // the default check below turns it back into "tormentorsummon".
      if ("tormentorsummon".equals(raw)) {
         raw = animatable.profileTexture(raw);
      }

      // The sentinels compare ignoring case but are not trimmed, so " default" is taken as a file
      // name.
      if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
         raw = "tormentorsummon";
      }

      // A namespaced id is used as given, with no ".png" appended. "textures/x" becomes
      // "lanvirel:textures/x.png", and a bare "x" becomes "lanvirel:textures/entities/x.png".
      String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
      if (!raw.contains(":") && !id.endsWith(".png")) {
         id = id + ".png";
      }

      // Characters Minecraft forbids in ids, such as uppercase letters or spaces, make tryParse
      // return null, and the fixed fallback texture is used.
      ResourceLocation resolved = ResourceLocation.tryParse(id);
      return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/tormentorsummon.png");
   }

   public ResourceLocation getAnimationResource(TormentorSummonEntity animatable) {
      // This follows the same four-step order as getModelResource, checked against the baked
      // animation cache instead.
      ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
      if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) {
         return selected;
      } else {
         selected = profileResource(animatable.getModelProfile(), "animation", true);
         if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) {
            return selected;
         } else {
            return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
         }
      }
   }

   public void setCustomAnimations(TormentorSummonEntity animatable, long instanceId, AnimationState<TormentorSummonEntity> animationState) {
      if (animatable.geckoPreviewActive()) {
         if (animatable.geckoPreviewStatic()) {
            // Rotation, offset and scale come from each bone's initial snapshot, and bones without
            // one keep their animated values. A preview that is inactive or not static leaves
            // every bone untouched.
            for(GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
               BoneSnapshot p = bone.getInitialSnapshot();
               if (p != null) {
                  bone.setRotX(p.getRotX());
                  bone.setRotY(p.getRotY());
                  bone.setRotZ(p.getRotZ());
                  bone.setPosX(p.getOffsetX());
                  bone.setPosY(p.getOffsetY());
                  bone.setPosZ(p.getOffsetZ());
                  bone.setScaleX(p.getScaleX());
                  bone.setScaleY(p.getScaleY());
                  bone.setScaleZ(p.getScaleZ());
               }
            }

            return;
         }
      }
   }

   /**
    * Null or blank gives null. Otherwise both suffixes are stripped whatever the kind, then the
    * kind's folder and suffix are rebuilt. For example, ("tormentor_t2.geo.json", "model", false)
    * gives "lanvirel:geo/entity/tormentor_t2.geo.json", and flat gives
    * "lanvirel:geo/tormentor_t2.geo.json".
    */
   private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
      if (raw != null && !raw.isBlank()) {
         raw = raw.trim();
         // A namespaced value skips all suffix handling and is parsed as given after trimming. Any
         // kind other than "model" builds an animation path.
         if (raw.contains(":")) {
            return ResourceLocation.tryParse(raw);
         } else {
            String base = raw.replace(".geo.json", "").replace(".animation.json", "");
            String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
            return ResourceLocation.tryParse("lanvirel:" + path);
         }
      } else {
         return null;
      }
   }

   private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
      // profile must be non-null, because a switch on a null String throws NullPointerException.
      // Only the two listed profiles map to ids, and flat picks the ids whose folder lacks
      // "entity/".
      return switch (profile) {
         case "tormentor_t2" -> kind.equals("model")
            ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0)
            : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
         case "tormentor_t3" -> kind.equals("model")
            ? (flat ? PROFILE_MODEL_FLAT_1 : PROFILE_MODEL_1)
            : (flat ? PROFILE_ANIM_FLAT_1 : PROFILE_ANIM_1);
         default -> null;
      };
   }

   public void handleAnimations(TormentorSummonEntity entity, long instanceId, AnimationState<TormentorSummonEntity> state, float partialTick) {
      BonePoseSupport.restore();
      super.handleAnimations(entity, instanceId, state, partialTick);
      // The lookup handed to apply returns null for any bone name missing from this model.
      BonePoseSupport.apply(entity, name -> this.getBone(name).orElse(null));
   }

   /**
    * These are evaluated once, in declaration order, when the class initializes. profileResource
    * reads them only through calls made after that.
    */
   private static final ResourceLocation PROFILE_MODEL_0 = profileIdentifier("tormentor_t2.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_0 = profileIdentifier("tormentor_t2.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_0 = profileIdentifier("tormentor_t2.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_0 = profileIdentifier("tormentor_t2.animation.json", "animation", true);
	private static final ResourceLocation PROFILE_MODEL_1 = profileIdentifier("tormentor_t3.geo.json", "model", false);
	private static final ResourceLocation PROFILE_MODEL_FLAT_1 = profileIdentifier("tormentor_t3.geo.json", "model", true);
	private static final ResourceLocation PROFILE_ANIM_1 = profileIdentifier("tormentor_t3.animation.json", "animation", false);
	private static final ResourceLocation PROFILE_ANIM_FLAT_1 = profileIdentifier("tormentor_t3.animation.json", "animation", true);
}
