/*
 * Renders the scythe item through GeckoLib with a blade-trail layer, the local player's own arm in
 * place of the model's arm bones in first person, and a static-mesh path for GUI slots.
 * renderByItem wraps the buffers for glint, sets the GUI flag that getRenderType reads, and then
 * either draws the static mesh or falls through to the animated path. The animated path records
 * the display context, and actuallyRender records the buffer source; renderRecursively uses both
 * to draw the arm. The trail layer reads the base renderer's current stack and perspective, so it
 * relies on state set during that same render call.
 */
package net.lanvirel.item.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.BladeTrailSupport;
import net.lanvirel.client.renderer.GuiItemLighting;
import net.lanvirel.client.renderer.StaticItemGuiSupport;
import net.lanvirel.extras.client.ExtraItemGlint;
import net.lanvirel.item.SingularityScytheItem;
import net.lanvirel.item.model.SingularityScytheItemModel;
import net.lanvirel.utils.AnimUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

public class SingularityScytheItemRenderer extends GeoItemRenderer<SingularityScytheItem> {
    /**
     * One model pixel in block units (1/16), used for the fallback arm offset when the arm cannot
     * be aligned to its bone's cube.
     */
    private static final float SCALE_RECIPROCAL = 0.0625F;

    /**
     * Buffer source of the current animated pass, kept so renderRecursively can request skin
     * render types beside the model's own type.
     */
    protected MultiBufferSource currentBuffer;
    /**
     * Display context of the latest animated render; while it is null, no first-person arm is
     * drawn.
     */
    public ItemDisplayContext transformType;

    public SingularityScytheItemRenderer() {
        super(new SingularityScytheItemModel());
        this.addRenderLayer(new UltimateBladeTrailLayer(this));
    }

    @Override
    public RenderType getRenderType(SingularityScytheItem animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        ResourceLocation textureId = getTextureLocation(animatable);
        // GUI passes use the full-bright type so the icon ignores world lighting; every other
        // context draws translucent.
        return geckoGuiPass ? GuiItemLighting.fullBright(textureId) : RenderType.entityTranslucent(textureId);
    }

    private boolean geckoGuiPass;

    private void geckoAnimatedByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack matrixStack,
                                     MultiBufferSource bufferIn, int combinedLightIn, int packedOverlayIn) {
        // Trail state is started before the GeckoLib render, so the trail layer that runs during
        // that render can query and capture for this stack and context.
        BladeTrailSupport.begin(stack, transformType.name());
        this.transformType = transformType;
        super.renderByItem(stack, transformType, matrixStack, bufferIn, combinedLightIn, packedOverlayIn);
    }

    @Override
    public void actuallyRender(PoseStack matrixStackIn, SingularityScytheItem animatable, BakedGeoModel model,
                               RenderType type, MultiBufferSource renderTypeBuffer, VertexConsumer vertexBuilder,
                               boolean isRenderer, float partialTicks, int packedLightIn, int packedOverlayIn,
                               int color) {
        // Stored before delegating, because the bone recursion runs inside the super call and
        // needs this buffer.
        this.currentBuffer = renderTypeBuffer;
        super.actuallyRender(matrixStackIn, animatable, model, type, renderTypeBuffer, vertexBuilder, isRenderer,
                partialTicks, packedLightIn, packedOverlayIn, color);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void renderRecursively(PoseStack stack, SingularityScytheItem animatable, GeoBone bone, RenderType type, MultiBufferSource buffer, VertexConsumer bufferIn, boolean isReRender, float partialTick, int packedLightIn, int packedOverlayIn, int color) {
        Minecraft mc = Minecraft.getInstance();
        String name = bone.getName();
        // Bones named arm are always hidden, so the model's own arm geometry never draws; the
        // player arm is drawn instead, and only in first person.
        boolean renderingArms = name.equals("arm") || name.equals("arm");
        if (renderingArms)
            bone.setHidden(true);
        // Re-render passes are skipped so they do not draw the arm again, and every reference used
        // below must be present.
        if (!isReRender && (transformType != null && transformType.firstPerson() && renderingArms && mc.player != null && currentBuffer != null)) {
            AbstractClientPlayer player = mc.player;
            PlayerRenderer playerRenderer = (PlayerRenderer) mc.getEntityRenderDispatcher().getRenderer(player);
            PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
            // The push/pop pair keeps the bone transforms applied here out of the super recursion,
            // which applies them again itself.
            stack.pushPose();
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            ResourceLocation loc;
            loc = player.getSkin().texture();
            // Left-hand first person uses the left arm and sleeve, and every other first-person
            // context uses the right. When alignment fails on this side, the arm moves by
            // (-0.0625, 0.125, 0).
            if (name.equals("arm") && transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
                if (!AnimUtils.alignArmToCube(stack, bone, model.leftArm))
                    stack.translate(-SCALE_RECIPROCAL, SCALE_RECIPROCAL * 2, 0);
                // An invisible player keeps the moved pose but draws no arm; the base skin is
                // drawn solid and the sleeve overlay translucent.
                if (!player.isInvisible()) {
                    AnimUtils.renderTexturedArmPart(model.leftArm, bone, stack, currentBuffer.getBuffer(RenderType.entitySolid(loc)), packedLightIn, OverlayTexture.NO_OVERLAY, 2);
                    AnimUtils.renderTexturedArmPart(model.leftSleeve, bone, stack, currentBuffer.getBuffer(RenderType.entityTranslucent(loc)), packedLightIn, OverlayTexture.NO_OVERLAY, 2);
                }
            } else if (name.equals("arm")) {
                if (!AnimUtils.alignArmToCube(stack, bone, model.rightArm))
                    stack.translate(SCALE_RECIPROCAL, SCALE_RECIPROCAL * 2, 0);
                if (!player.isInvisible()) {
                    AnimUtils.renderTexturedArmPart(model.rightArm, bone, stack, currentBuffer.getBuffer(RenderType.entitySolid(loc)), packedLightIn, OverlayTexture.NO_OVERLAY, 2);
                    AnimUtils.renderTexturedArmPart(model.rightSleeve, bone, stack, currentBuffer.getBuffer(RenderType.entityTranslucent(loc)), packedLightIn, OverlayTexture.NO_OVERLAY, 2);
                }
            }

            stack.popPose();
        }
        // Always delegated, so the base recursion still runs for this bone with the hidden flag
        // set above applied.
        super.renderRecursively(stack, animatable, bone, type, buffer, bufferIn, isReRender, partialTick, packedLightIn, packedOverlayIn, color);
    }

    /**
     * Render layer that, for each bone the trail support accepts, turns the bone pivot into a
     * position under the current pose and draws the trail captured from it.
     */
    private final class UltimateBladeTrailLayer extends GeoRenderLayer<SingularityScytheItem> {
        UltimateBladeTrailLayer(SingularityScytheItemRenderer renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack pose, SingularityScytheItem item, GeoBone bone, RenderType type,
                                  MultiBufferSource buffers, VertexConsumer vertex, float partial, int light,
                                  int overlay) {
            String context = SingularityScytheItemRenderer.this.renderPerspective == null ? "" : SingularityScytheItemRenderer.this.renderPerspective.name();
            ItemStack stack = SingularityScytheItemRenderer.this.currentItemStack;
            if (!BladeTrailSupport.wants(stack, context, bone.getName())) return;
            // Pivots are in model pixels, so dividing by 16 gives block units before the pose
            // transform; a pivot y of 24 becomes 1.5.
            Vector3f p = pose.last().pose().transformPosition(new Vector3f(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F));
            BladeTrailSupport.draw(BladeTrailSupport.capture(stack, context, bone.getName(), p.x, p.y, p.z, partial), buffers);
        }
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        buffers = ExtraItemGlint.wrap(buffers, stack);
        // The previous flag is restored in finally, so an exception or a nested call cannot leave
        // GUI mode on for later renders.
        boolean previousGuiPass = geckoGuiPass;
        geckoGuiPass = context == ItemDisplayContext.GUI;
        try {
            if (geckoGuiPass) light = LightTexture.FULL_BRIGHT;
            // A GUI context that yields a static mesh returns here; otherwise the animated path
            // runs, still with full-bright light.
            if (context == ItemDisplayContext.GUI && geckoStaticGui(stack, pose, buffers, light, overlay))
                return;
            geckoAnimatedByItem(stack, context, pose, buffers, light, overlay);
        } finally {
            geckoGuiPass = previousGuiPass;
        }
    }

    private boolean geckoStaticGui(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        SingularityScytheItem item = (SingularityScytheItem) stack.getItem();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(item));
        // A null mesh sends false back, and renderByItem goes on to the animated render.
        float[] mesh = StaticItemGuiSupport.mesh(model, "arm;arm");
        if (mesh == null) return false;
        setupLightingForGuiRender();
        RenderType type = GuiItemLighting.fullBright(getGeoModel().getTextureResource(item));
        VertexConsumer vertex = ItemRenderer.getFoilBufferDirect(buffers, type, true, stack.hasFoil());
        pose.pushPose();
        try {
            // Applies the renderer's width and height scale, then shifts about half a block on
            // each axis.
            pose.scale(scaleWidth, scaleHeight, scaleWidth);
            pose.translate(0.5F, 0.51F, 0.5F);
            StaticItemGuiSupport.draw(mesh, pose.last(), vertex, light, overlay, -1);
            // Flushes at once, using the unwrapped caller source when it is a BufferSource and the
            // client's shared buffer source otherwise.
            MultiBufferSource.BufferSource flush = ExtraItemGlint.unwrap(buffers) instanceof MultiBufferSource.BufferSource supplied ? supplied : Minecraft.getInstance().renderBuffers().bufferSource();
            flush.endBatch();
        } finally {
            // Runs even if drawing throws, because setupLightingForGuiRender changed the lighting
            // state; depth testing and 3D item lighting are put back.
            pose.popPose();
            RenderSystem.enableDepthTest();
            Lighting.setupFor3DItems();
        }
        return true;
    }
}
