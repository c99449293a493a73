/*
 * Gives GeckoLib the maggot geometry and animation for the initial tormentor entity, the same
 * files the caterpillar model uses, taken from entity/ when baked. The texture defaults to
 * "invisible". The entity can name another texture, which is normalised into a resource id.
 * setCustomAnimations only restores initial bone poses during a static preview. Each frame,
 * BonePoseSupport.restore runs before GeckoLib's processing and apply after it.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorInitialEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TormentorInitialModel extends GeoModel<TormentorInitialEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/maggot.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/maggot.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/maggot.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/maggot.animation.json");

    @Override
    public ResourceLocation getModelResource(TormentorInitialEntity animatable) {
        // Prefer the entity/ subfolder when it was baked, otherwise fall back to the flat path.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TormentorInitialEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank and both default spellings, in any letter case, all select "invisible".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "invisible";
        // Bare names resolve under textures/entities/ with a .png suffix; namespaced ids are used as given.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Non-namespaced ids get .png once: "invisible" becomes
        // "lanvirel:textures/entities/invisible.png", and "textures/q" becomes
        // "lanvirel:textures/q.png". Namespaced ids are used unchanged.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        // An invalid built id, for example one with upper-case letters, makes tryParse return
        // null, so the fixed "invisible" texture is returned.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/invisible.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TormentorInitialEntity animatable) {
        // Returns the flat animation path whenever the entity/ animation was not baked.
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TormentorInitialEntity animatable, long instanceId, AnimationState<TormentorInitialEntity> animationState) {
        // Outside a preview, and during a non-static one, nothing is changed and the animated pose
        // stands.
        if (animatable.geckoPreviewActive()) {
            // A static preview resets every bone to its initial pose.
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot p = bone.getInitialSnapshot();
                    // Bones without an initial snapshot keep their current values.
                    if (p != null) {
                        bone.setRotX(p.getRotX()); bone.setRotY(p.getRotY()); bone.setRotZ(p.getRotZ());
                        bone.setPosX(p.getOffsetX()); bone.setPosY(p.getOffsetY()); bone.setPosZ(p.getOffsetZ());
                        bone.setScaleX(p.getScaleX()); bone.setScaleY(p.getScaleY()); bone.setScaleZ(p.getScaleZ());
                    }
                }
            }
            return;
        }
    }

    @Override
    public void handleAnimations(TormentorInitialEntity entity, long instanceId, AnimationState<TormentorInitialEntity> state, float partialTick) {
        // Because apply comes after the superclass call, it works on the pose just computed for
        // this frame. The lambda hands it null for any bone the model does not contain.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
