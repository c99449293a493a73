/*
 * Gives GeckoLib the maggot geometry and animation for the caterpillar entity, choosing the
 * entity/ file when baked and the flat file otherwise. The texture defaults to "black". The entity
 * can name another texture, which is turned into a resource id. Custom bone work is limited to
 * resetting a static preview to its initial pose. Each frame, GeckoLib's processing is wrapped by
 * BonePoseSupport.restore before and apply after.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TormentorCaterpillarEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TormentorCaterpillarModel extends GeoModel<TormentorCaterpillarEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/maggot.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/maggot.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/maggot.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/maggot.animation.json");

    @Override
    public ResourceLocation getModelResource(TormentorCaterpillarEntity animatable) {
        // Prefer the entity/ subfolder when it was baked, otherwise fall back to the flat path.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TormentorCaterpillarEntity animatable) {
        String raw = animatable.getTexture();
        // Case-insensitive matching means "DEFAULT" or a whitespace-only string also falls back to
        // "black".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "black";
        // Bare names resolve under textures/entities/ with a .png suffix; namespaced ids are used as given.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Only ids without a namespace get .png, and never twice: "black" becomes
        // "lanvirel:textures/entities/black.png", while "othermod:skins/b" is used unchanged.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        // If the built id is not a valid resource location, for instance "Black" with a capital,
        // tryParse returns null and the fixed black texture is used.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/black.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TormentorCaterpillarEntity animatable) {
        // The animation lookup mirrors the model lookup, returning the flat path whenever the
        // entity/ file was not baked.
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TormentorCaterpillarEntity animatable, long instanceId, AnimationState<TormentorCaterpillarEntity> animationState) {
        // No head or look handling exists here, so outside a static preview the animation's pose
        // stands as computed.
        if (animatable.geckoPreviewActive()) {
            // A static preview resets every bone to its initial pose.
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot p = bone.getInitialSnapshot();
                    // Bones lacking an initial snapshot are skipped.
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
    public void handleAnimations(TormentorCaterpillarEntity entity, long instanceId, AnimationState<TormentorCaterpillarEntity> state, float partialTick) {
        // restore comes before the superclass animates this frame, and apply after, so apply acts
        // on the finished pose. The lambda yields null for bone names the model lacks.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
