/*
 * Tells GeckoLib which geometry, animation and texture to use for NemesisProjectileEntity and
 * adjusts its bones each frame. Geometry and animation ids prefer the entity/ subfolder when
 * GeckoLib's baked caches hold it, and otherwise fall back to the flat path. The texture id is
 * built from the entity's getTexture string, with wasp_nemesis as the default. handleAnimations
 * wraps GeckoLib's own pass between BonePoseSupport.restore and BonePoseSupport.apply.
 * setCustomAnimations either freezes bones for a static preview or turns the head bone to follow
 * the entity's look.
 */
package net.lanvirel.entity.model;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.entity.NemesisProjectileEntity;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model for NemesisProjectile.
 * Uses the geo/animation files under "entity/" when baked, otherwise the flat paths.
 */
public class NemesisProjectileModel extends GeoModel<NemesisProjectileEntity> {

    /**
     * These preferred ids are chosen only when GeckoLib's baked caches already contain them.
     */
    private static final ResourceLocation MODEL_ENTITY =
            ResourceLocation.parse("lanvirel:geo/entity/wasp_nemesis.geo.json");
    private static final ResourceLocation ANIM_ENTITY =
            ResourceLocation.parse("lanvirel:animations/entity/wasp_nemesis.animation.json");

    /**
     * These fallback ids are returned whenever the entity/ ids are missing from the cache, and
     * nothing checks that they exist either.
     */
    private static final ResourceLocation MODEL_FLAT =
            ResourceLocation.parse("lanvirel:geo/wasp_nemesis.geo.json");
    private static final ResourceLocation ANIM_FLAT =
            ResourceLocation.parse("lanvirel:animations/wasp_nemesis.animation.json");

    @Override
    public ResourceLocation getModelResource(NemesisProjectileEntity animatable) {
        // Only the baked-model map is consulted, so an entity/ file that GeckoLib did not bake
        // leads straight to the flat id.
        if (GeckoLibCache.getBakedModels().containsKey(MODEL_ENTITY)) return MODEL_ENTITY;
        return MODEL_FLAT;
    }

    @Override
    public ResourceLocation getTextureResource(NemesisProjectileEntity animatable) {
        String raw = animatable.getTexture();
        // Null, blank, and the words "default" or "default texture" in any letter case all select
        // the built-in wasp_nemesis name.
        if (raw == null || raw.isBlank()
                || raw.equalsIgnoreCase("default") || raw.equalsIgnoreCase("default texture")) {
            raw = "wasp_nemesis";
        }
        // A value with a colon is used unchanged as a full id. Otherwise it gets the lanvirel
        // namespace, plus the textures/entities/ folder unless it already starts with "textures/".
        String id = raw.contains(":") ? raw
                : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
        // This tests raw, not id, because id always holds a colon once it has been prefixed. "red"
        // ends as "lanvirel:textures/entities/red.png", while "lanvirel:red" stays as given.
        if (!raw.contains(":") && !id.endsWith(".png")) id = id + ".png";
        // tryParse returns null instead of throwing on an invalid id. For example, "Red" becomes
        // "lanvirel:textures/entities/Red.png", which Minecraft rejects for its uppercase letter,
        // so the fixed default texture is used.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null ? rl : ResourceLocation.tryParse("lanvirel:textures/entities/wasp_nemesis.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NemesisProjectileEntity animatable) {
        if (GeckoLibCache.getBakedAnimations().containsKey(ANIM_ENTITY)) return ANIM_ENTITY;
        return ANIM_FLAT;
    }

    @Override
    public void setCustomAnimations(NemesisProjectileEntity animatable, long instanceId,
                                    AnimationState<NemesisProjectileEntity> animationState) {
        // In preview mode the method returns before the head step. A static preview also puts each
        // registered bone that has an initial snapshot back to its rest rotation, offset and
        // scale.
        if (animatable.geckoPreviewActive()) {
            if (animatable.geckoPreviewStatic()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    BoneSnapshot snapshot = bone.getInitialSnapshot();
                    if (snapshot != null) {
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
            }
            return;
        }

        GeoBone head = this.getAnimationProcessor().getBone("head");
        if (head != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (entityData != null) {
                // The head is turned only when a bone named "head" exists and the state carries
                // entity data. Angles arrive in degrees and bones take radians, so a headPitch of
                // 90 gives 90 × π/180 ≈ 1.571.
                head.setRotX(entityData.headPitch() * ((float) Math.PI / 180F));
                head.setRotY(entityData.netHeadYaw() * ((float) Math.PI / 180F));
            }
        }
    }

    @Override
    public void handleAnimations(NemesisProjectileEntity entity, long instanceId,
                                 AnimationState<NemesisProjectileEntity> state, float partialTick) {
        // restore runs before GeckoLib's pass and apply runs after it. The lookup turns a missing
        // bone name into null rather than an empty Optional.
        BonePoseSupport.restore();
        super.handleAnimations(entity, instanceId, state, partialTick);
        BonePoseSupport.apply(entity, bone -> this.getBone(bone).orElse(null));
    }
}
