/*
 * Gives GeckoLib the geometry, animation and texture locations for the centipede breacher entity.
 * Geometry and animation prefer the baked entity/ file, falling back to the flat path. The texture
 * is normalised from the entity's string, with "centipedeevictor" as the default. Apart from
 * resetting bones for a static preview, setCustomAnimations leaves the pose to the animation.
 * handleAnimations brackets GeckoLib's processing with BonePoseSupport.restore before and apply
 * after.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.TinyCentipedeBreacherEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class TinyCentipedeBreacherModel extends GeoModel<TinyCentipedeBreacherEntity> {
    private static final ResourceLocation MODEL_ENTITY = ResourceLocation.parse("lanvirel:geo/entity/centipedeevictor.geo.json");
    private static final ResourceLocation ANIM_ENTITY = ResourceLocation.parse("lanvirel:animations/entity/centipedeevictor.animation.json");
    private static final ResourceLocation MODEL_FLAT = ResourceLocation.parse("lanvirel:geo/centipedeevictor.geo.json");
    private static final ResourceLocation ANIM_FLAT = ResourceLocation.parse("lanvirel:animations/centipedeevictor.animation.json");

    @Override
    public ResourceLocation getModelResource(TinyCentipedeBreacherEntity animatable) {
        // Prefer the entity/ subfolder when it was baked, otherwise fall back to the flat path.
        return GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY) ? MODEL_ENTITY : MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(TinyCentipedeBreacherEntity animatable) {
        String raw = animatable.getTexture();
        // The default names match case-insensitively, so "Default Texture" also picks
        // "centipedeevictor".
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) raw = "centipedeevictor";
        // Bare names resolve under textures/entities/ with a .png suffix; namespaced ids are used as given.
        String id = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // Non-namespaced ids get .png once: "green" becomes "lanvirel:textures/entities/green.png",
        // while "othermod:skins/z" is kept as given without a suffix.
        if (!raw.contains(":") && !id.endsWith(".png")) id += ".png";
        // An id that is not a valid resource location, such as one containing capitals or spaces,
        // makes tryParse return null, and then the fixed centipede texture is returned.
        ResourceLocation resolved = ResourceLocation.tryParse(id);
        return resolved != null ? resolved : ResourceLocation.tryParse("lanvirel:textures/entities/centipedeevictor.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TinyCentipedeBreacherEntity animatable) {
        // The flat animation path is returned whenever the entity/ file is not in the baked
        // animations.
        return GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY) ? ANIM_ENTITY : ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(TinyCentipedeBreacherEntity animatable, long instanceId, AnimationState<TinyCentipedeBreacherEntity> animationState) {
        // Outside a preview this method does nothing, so the bones keep exactly what the animation
        // produced. A non-static preview also keeps that pose.
        if (animatable.geckoPreviewActive()) {
            // A static preview resets every bone to its initial pose.
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot p = bone.getInitialSnapshot();
                    // Bones with a null initial snapshot are left unchanged.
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
    public void handleAnimations(TinyCentipedeBreacherEntity entity, long instanceId, AnimationState<TinyCentipedeBreacherEntity> state, float partialTick) {
        // apply runs after the superclass has processed the animation, so it sees this frame's
        // pose. The lambda passes null for any bone name the model does not have.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> getBone(bone).orElse(null));
    }
}
