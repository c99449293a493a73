/*
 * Tells GeckoLib which model, animation and texture to use for the alate queen, and turns its
 * head. Model and animation ids are picked from the entity's model profile, with fallbacks checked
 * against GeckoLibCache. The texture name from the entity is expanded into a lanvirel texture
 * path, with a default. handleAnimations wraps GeckoLib's animation pass in BonePoseSupport calls,
 * and setCustomAnimations either holds a preview pose or rotates the head bone from the entity's
 * look angles.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class AntArsonistAlateQueenModel extends GeoModel<AntArsonistAlateQueenEntity> {
    /**
     * The entity pair lives under geo/entity and animations/entity. The FLAT pair below uses the
     * top-level folders and is the last resort.
     */
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/antgiant.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/antgiant.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/antgiant.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/antgiant.animation.json");

    @Override
    public ResourceLocation getModelResource(AntArsonistAlateQueenEntity animatable) {
        // Tries the profile's entity-folder model, then its flat model, then the default entity
        // model, returning the first id GeckoLib has baked. An unknown profile gives null and goes
        // straight to the default.
        ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
        if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
        selected = profileResource(animatable.getModelProfile(), "model", true);
        if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        // This is returned without a cache check, so it is used even if it was not baked.
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(AntArsonistAlateQueenEntity animatable) {
        String raw = animatable.getTexture();
        // Only the exact default name "antalate" is swapped for the profile's texture, so a
        // texture chosen explicitly wins over the profile.
        if (raw.equals("antalate")) raw = animatable.profileTexture(raw);
        // This also catches a null or blank result from profileTexture, as well as "default" in
        // any letter case.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "antalate";
        // For example, "foo" becomes "lanvirel:textures/entities/foo.png" and "textures/x" becomes
        // "lanvirel:textures/x.png". Ids containing a colon are kept as given, with no .png added.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Adding .png only when it is missing keeps "foo.png" from becoming foo.png.png.
        if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        // tryParse returns null instead of throwing on characters an id may not contain, such as
        // uppercase letters, so such names fall back to the default texture.
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/antalate.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AntArsonistAlateQueenEntity animatable) {
        // Uses the same four-step fallback as the model, checked against the baked animations.
        ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
        if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
        selected = profileResource(animatable.getModelProfile(), "animation", true);
        if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(AntArsonistAlateQueenEntity animatable, long instanceId, AnimationState<AntArsonistAlateQueenEntity> animationState) {
        // While a preview is active the head is never turned. A static preview also snaps each
        // registered bone that has an initial snapshot back to its rest rotation, offset and
        // scale.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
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
            }
            return;
        }
        GeoBone head = getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Entity data gives angles in degrees and bones take radians, and 0.017453292 is
                // pi/180, so a 90 degree yaw becomes about 1.571.
                head.setRotX(entityData.headPitch() * 0.017453292F);
                head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
        }
    }

    /**
     * These are resolved once at class load, for example lanvirel:geo/entity/termite.geo.json and,
     * for the flat variant, lanvirel:geo/termite.geo.json.
     */
    private static final ResourceLocation PROFILE_MODEL_0 = profileIdentifier("" + "termite.geo.json", "model", false);
    private static final ResourceLocation PROFILE_MODEL_FLAT_0 = profileIdentifier("" + "termite.geo.json", "model", true);
    private static final ResourceLocation PROFILE_ANIM_0 = profileIdentifier("" + "termite.animation.json", "animation", false);
    private static final ResourceLocation PROFILE_ANIM_FLAT_0 = profileIdentifier("" + "termite.animation.json", "animation", true);

    /**
     * Maps a profile key to one of the four ids by kind and flat. Only the single key in the
     * switch is recognized, and any kind other than "model" counts as animation.
     */
    private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
        switch (profile) {
            case "termite_patreon":
                return kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
        }
        return null;
    }

    private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
        if (raw == null || raw.isBlank()) return null;
        raw = raw.trim();
        if (raw.contains(":")) return ResourceLocation.tryParse(raw);
        // Both suffixes are stripped whatever the kind is, then the suffix for the kind is added
        // back, so "termite.geo.json" passed as "animation" still gives
        // animations/entity/termite.animation.json.
        String base = raw.replace(".geo.json", "").replace(".animation.json", "");
        String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
        return ResourceLocation.tryParse("lanvirel:" + path);
    }

    @Override
    public void handleAnimations(AntArsonistAlateQueenEntity entity, long instanceId, AnimationState<AntArsonistAlateQueenEntity> state, float partialTick) {
        // restore runs before GeckoLib's own animation pass and apply runs after it, so apply sees
        // the bones this frame's animations have set. The lookup gives null for a bone name
        // getBone cannot find.
        net.lanvirel.client.renderer.BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        net.lanvirel.client.renderer.BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
