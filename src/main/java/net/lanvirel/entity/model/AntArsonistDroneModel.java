/*
 * Supplies GeckoLib with the arsonist drone's model, animation and texture, and adds head turning.
 * Model and animation ids fall back from a profile-specific entity-folder id, to its flat-folder
 * twin, to the default antgiant ids, taking the first one present in GeckoLibCache. The texture
 * name is normalized into a lanvirel path, with "antalate" as the default. BonePoseSupport is
 * called on both sides of GeckoLib's animation handling, and preview flags decide whether the head
 * follows the entity's look.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class AntArsonistDroneModel extends GeoModel<AntArsonistDroneEntity> {
    /**
     * The default ids in the entity folders are checked first. The FLAT ids are returned last,
     * without a check.
     */
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/antgiant.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/antgiant.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/antgiant.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/antgiant.animation.json");

    @Override
    public ResourceLocation getModelResource(AntArsonistDroneEntity animatable) {
        // Each candidate is used only if GeckoLib baked it. A profile outside the switch yields
        // null here, so it skips to the defaults.
        ResourceLocation selected = profileResource(animatable.getModelProfile(), "model", false);
        if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
        selected = profileResource(animatable.getModelProfile(), "model", true);
        if (selected != null && GeckoLibCache.getBakedModels().containsKey(selected)) return selected;
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        // This is the final fallback and is returned even when absent from the cache.
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(AntArsonistDroneEntity animatable) {
        String raw = animatable.getTexture();
        // Only an unchanged default "antalate" defers to the profile's texture; an explicit
        // texture name is kept.
        if (raw.equals("antalate")) raw = animatable.profileTexture(raw);
        // This maps a null or blank profileTexture result, or "default" or "default texture" in
        // any case, back to antalate.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "antalate";
        // "bar" becomes "lanvirel:textures/entities/bar.png". A name starting with "textures/" keeps
        // its folder, and a namespaced id is used unchanged, with no .png appended.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // "bar.png" stays as it is instead of gaining a second extension.
        if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        // tryParse gives null for an id with disallowed characters such as uppercase letters, and
        // then the default antalate texture is used.
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/antalate.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AntArsonistDroneEntity animatable) {
        // Uses the same order as getModelResource, but tested against baked animations.
        ResourceLocation selected = profileResource(animatable.getModelProfile(), "animation", false);
        if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
        selected = profileResource(animatable.getModelProfile(), "animation", true);
        if (selected != null && GeckoLibCache.getBakedAnimations().containsKey(selected)) return selected;
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(AntArsonistDroneEntity animatable, long instanceId, AnimationState<AntArsonistDroneEntity> animationState) {
        // A preview skips head tracking. A static preview also resets each registered bone that
        // has an initial snapshot to its rest rotation, offset and scale, undoing the animation's
        // pose.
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
                // Multiplying by pi/180 converts the entity's degrees into bone radians, so a 45
                // degree pitch gives about 0.785.
                head.setRotX(entityData.headPitch() * 0.017453292F);
                head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
        }
    }

    /**
     * Built at class load. The animation pair resolves to
     * lanvirel:animations/entity/termite.animation.json and
     * lanvirel:animations/termite.animation.json.
     */
    private static final ResourceLocation PROFILE_MODEL_0 = profileIdentifier("" + "termite.geo.json", "model", false);
    private static final ResourceLocation PROFILE_MODEL_FLAT_0 = profileIdentifier("" + "termite.geo.json", "model", true);
    private static final ResourceLocation PROFILE_ANIM_0 = profileIdentifier("" + "termite.animation.json", "animation", false);
    private static final ResourceLocation PROFILE_ANIM_FLAT_0 = profileIdentifier("" + "termite.animation.json", "animation", true);

    /**
     * Returns the entity-folder or flat id for the one profile key in the switch, and null for
     * every other key. Any kind other than "model" selects an animation id.
     */
    private static ResourceLocation profileResource(String profile, String kind, boolean flat) {
        switch (profile) {
            case "patreon_reskin":
                return kind.equals("model") ? (flat ? PROFILE_MODEL_FLAT_0 : PROFILE_MODEL_0) : (flat ? PROFILE_ANIM_FLAT_0 : PROFILE_ANIM_0);
        }
        return null;
    }

    private static ResourceLocation profileIdentifier(String raw, String kind, boolean flat) {
        if (raw == null || raw.isBlank()) return null;
        raw = raw.trim();
        // A namespaced id is parsed as given, so kind and flat are ignored.
        if (raw.contains(":")) return ResourceLocation.tryParse(raw);
        String base = raw.replace(".geo.json", "").replace(".animation.json", "");
        // "termite.animation.json" with kind "animation" and flat false becomes base "termite",
        // then animations/entity/termite.animation.json.
        String path = (kind.equals("model") ? "geo/" : "animations/") + (flat ? "" : "entity/") + base + (kind.equals("model") ? ".geo.json" : ".animation.json");
        return ResourceLocation.tryParse("lanvirel:" + path);
    }

    @Override
    public void handleAnimations(AntArsonistDroneEntity entity, long instanceId, AnimationState<AntArsonistDroneEntity> state, float partialTick) {
        // restore comes before GeckoLib's animation pass and apply after it, and apply resolves
        // bone names through getBone, getting null when a bone is missing.
        net.lanvirel.client.renderer.BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        net.lanvirel.client.renderer.BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
