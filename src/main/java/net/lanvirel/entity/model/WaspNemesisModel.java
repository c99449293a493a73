/*
 * Serves GeckoLib the wasp_nemesis geometry, animation and texture for WaspNemesisEntity, and aims
 * its "head" bone along the entity's view. Geometry and animation use the "entity" subfolder path
 * when baked and the flat path otherwise, and the texture string maps to a lanvirel texture with
 * "wasp_nemesis" as the stock name. Outside preview, setCustomAnimations writes the head's pitch
 * and yaw from the entity model data; in a static preview it resets all bones to their initial
 * pose. handleAnimations runs BonePoseSupport.restore() before the base animation step and
 * BonePoseSupport.apply() after it.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.WaspNemesisEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class WaspNemesisModel extends GeoModel<WaspNemesisEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/wasp_nemesis.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/wasp_nemesis.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/wasp_nemesis.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/wasp_nemesis.animation.json");

    @Override
    public ResourceLocation getModelResource(WaspNemesisEntity animatable) {
        // The subfolder geometry wins only if the baked map holds it at the moment of the call.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)
                ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(WaspNemesisEntity animatable) {
        String raw = animatable.getTexture();
        // Matching ignores case, so "Default Texture" also selects "wasp_nemesis".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "wasp_nemesis";
        }
        // "foo" becomes "lanvirel:textures/entities/foo.png" and "textures/mobs/foo" becomes
        // "lanvirel:textures/mobs/foo.png". "other:bar" is used unchanged.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Example: "wasp_nemesis_alt" becomes "lanvirel:textures/entities/wasp_nemesis_alt.png".
        // An id with a namespace skips the suffix.
        if (!raw.contains(":") && !id.endsWith(".png")) {
            id = id + ".png";
        }
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        // tryParse gives null for text a resource location rejects, such as a name with a space.
        // The stock wasp texture is then used.
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/wasp_nemesis.png");
    }

    @Override
    public ResourceLocation getAnimationResource(WaspNemesisEntity animatable) {
        // The same baked-first choice as the geometry, for animations.
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)
                ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(WaspNemesisEntity animatable, long instanceId, AnimationState<WaspNemesisEntity> animationState) {
        // Only when preview is off does the head follow the look direction; the return then skips
        // the static reset.
        if (!animatable.geckoPreviewActive()) {
        // getBone returns null when the geometry lacks a bone named "head", and head tracking is
        // then skipped.
        GeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            // Without entity model data, the head keeps whatever rotation the animation gave it.
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // Values arrive in degrees and are scaled by π/180; a netHeadYaw of 90 gives about
                // 1.571. X and Y rotation are overwritten, and Z stays as animated.
                head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
                head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
            }
        }
        return;
    }
        if (animatable.geckoPreviewStatic()) {
            // A static preview copies each bone's initial rotation, offset and scale back, showing
            // the rest pose. Bones whose snapshot is null are left as they are.
            for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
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
    }

    @Override
    public void handleAnimations(WaspNemesisEntity entity, long instanceId,
            AnimationState<WaspNemesisEntity> state, float partialTick) {
        // The lookup given to apply turns a bone name into this model's bone, or into null when
        // the name is absent.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
    }
}
