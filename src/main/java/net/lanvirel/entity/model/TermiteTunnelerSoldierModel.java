/*
 * Supplies GeckoLib with the geometry, animation and texture for the termite soldier and adjusts
 * its bones each frame. Geometry and animation use the entity/ path when GeckoLib's baked cache
 * holds it. The texture is built from a string the entity reports, with a fixed fallback.
 * handleAnimations places GeckoLib's own processing between BonePoseSupport.restore and apply.
 * setCustomAnimations either holds a static preview at the initial pose or turns the head toward
 * where the entity looks.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TermiteTunnelerSoldierEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TermiteTunnelerSoldierModel extends GeoModel<TermiteTunnelerSoldierEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/termite.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/termite.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/termite.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/termite.animation.json");

    @Override
    public ResourceLocation getModelResource(TermiteTunnelerSoldierEntity animatable) {
        // Prefer the entity/ subfolder when it was baked, otherwise fall back to the flat path.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TermiteTunnelerSoldierEntity animatable) {
        String raw = animatable.getTexture();
        // The default names are matched without regard to case, so "Default" also falls back to
        // "termitesoldier".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "termitesoldier";
        // Bare names resolve under textures/entities/ with a .png suffix; namespaced ids are used as given.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // The .png suffix is added only to ids without a namespace, and never twice. "red" becomes
        // "lanvirel:textures/entities/red.png" and "textures/x" becomes "lanvirel:textures/x.png",
        // while "othermod:skins/x" stays exactly as written.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        // tryParse returns null instead of throwing on an invalid id. For example, "Red" becomes
        // "lanvirel:textures/entities/Red.png", whose capital letter is not allowed, so the
        // hard-coded soldier texture is returned.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/termitesoldier.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TermiteTunnelerSoldierEntity animatable) {
        // As for the model, the flat path is returned whenever the entity/ animation is not baked,
        // even if the flat one is not cached either.
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TermiteTunnelerSoldierEntity animatable, long instanceId, AnimationState<TermiteTunnelerSoldierEntity> animationState) {
        // An active preview returns before the head code, so previews never track the look
        // direction. A non-static preview keeps whatever pose the processor gave the bones.
        if (animatable.geckoPreviewActive()) {
            // A static preview resets every bone to its initial pose.
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot p = bone.getInitialSnapshot();
                    // A bone with no initial snapshot is skipped and keeps its current pose.
                    if (p != null) {
                        bone.setRotX(p.getRotX()); bone.setRotY(p.getRotY()); bone.setRotZ(p.getRotZ());
                        bone.setPosX(p.getOffsetX()); bone.setPosY(p.getOffsetY()); bone.setPosZ(p.getOffsetZ());
                        bone.setScaleX(p.getScaleX()); bone.setScaleY(p.getScaleY()); bone.setScaleZ(p.getScaleZ());
                    }
                }
            }
            return;
        }
        // Writing the head rotation here overrides any X and Y rotation the animation gave it,
        // while Z stays as animated. A model without a "head" bone is skipped.
        GeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Degrees become radians: a pitch of 45 times 0.017453292 gives about 0.785.
                head.setRotX(entityData.headPitch() * 0.017453292F);
                head.setRotY(entityData.netHeadYaw() * 0.017453292F);
            }
        }
    }

    @Override
    public void handleAnimations(TermiteTunnelerSoldierEntity entity, long instanceId, AnimationState<TermiteTunnelerSoldierEntity> state, float partialTick) {
        // restore runs before the superclass processes this frame and apply runs after it, so
        // apply sees the bones as the animation left them. The lambda maps a bone name to its
        // GeoBone, or to null when the model lacks that bone.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
