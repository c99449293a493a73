/*
 * Draws the Ascended Torment blade through GeckoLib, adding a full-bright glow pass and a blade
 * trail layer. renderByItem picks the path: in the GUI it first tries a static mesh that is drawn
 * and flushed at once, and otherwise it runs the animated GeckoLib render. The animated path
 * stores the display context and buffer source in fields. renderRecursively then uses them to
 * replace the model's arm bones with the local player's own arms in first person.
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
import net.lanvirel.item.AscendedTormentItem;
import net.lanvirel.item.model.AscendedTormentItemModel;
import net.lanvirel.utils.AnimUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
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

/**
 * GeckoLib item renderer for the Ascended Torment blade, with a glow layer and
 * a blade trail layer (see {@link net.lanvirel.client.renderer.BladeTrailSupport}).
 */
public class AscendedTormentItemRenderer extends GeoItemRenderer<AscendedTormentItem> {

    /** 1/16: model pixels to blocks. */
    private static final float SCALE_RECIPROCAL = 0.0625F;

    /**
     * This is set by actuallyRender and read by renderRecursively to get the skin buffers for the
     * arms. It is null until the first animated render.
     */
    protected MultiBufferSource currentBuffer;
    /** Display context of the current render, so the player arms are drawn only in first person. */
    public ItemDisplayContext transformType;
    /**
     * This is true only while renderByItem handles the GUI context. getRenderType reads it to
     * switch to the full-bright GUI render type.
     */
    private boolean geckoGuiPass;

    public AscendedTormentItemRenderer() {
        super(new AscendedTormentItemModel());
        addRenderLayer(new ItemGlowLayer(this));
        addRenderLayer(new UltimateBladeTrailLayer(this));
    }

    @Override
    public RenderType getRenderType(AscendedTormentItem animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        ResourceLocation textureId = getTextureLocation(animatable);
        return this.geckoGuiPass ? GuiItemLighting.fullBright(textureId) : RenderType.entityTranslucent(textureId);
    }

    /** Animated render through {@link GeoItemRenderer#renderByItem}. */
    private void geckoAnimatedByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack matrixStack,
            MultiBufferSource bufferIn, int combinedLightIn, int packedOverlayIn) {
        // The trail frame starts before super.renderByItem, so it comes before any capture the
        // trail layer makes during the same render. transformType is stored here for
        // renderRecursively.
        BladeTrailSupport.begin(stack, transformType.name());
        this.transformType = transformType;
        super.renderByItem(stack, transformType, matrixStack, bufferIn, combinedLightIn, packedOverlayIn);
    }

    @Override
    public void actuallyRender(PoseStack matrixStackIn, AscendedTormentItem animatable, BakedGeoModel model,
            RenderType type, MultiBufferSource renderTypeBuffer, VertexConsumer vertexBuilder,
            boolean isRenderer, float partialTicks, int packedLightIn, int packedOverlayIn, int color) {
        // The buffer is kept for renderRecursively, which draws the arms into their own skin
        // render types rather than into the vertexBuilder it receives.
        this.currentBuffer = renderTypeBuffer;
        super.actuallyRender(matrixStackIn, animatable, model, type, renderTypeBuffer, vertexBuilder, isRenderer,
                partialTicks, packedLightIn, packedOverlayIn, color);
    }

    @Override
    public void renderRecursively(PoseStack stack, AscendedTormentItem animatable, GeoBone bone, RenderType type,
            MultiBufferSource buffer, VertexConsumer bufferIn, boolean isReRender, float partialTick,
            int packedLightIn, int packedOverlayIn, int color) {
        Minecraft mc = Minecraft.getInstance();
        String name = bone.getName();
        // Bones named arm are hidden on every pass and in every context, so the model's own arm
        // geometry is never drawn.
        boolean renderingArms = name.equals("arm") || name.equals("arm");
        if (renderingArms)
            bone.setHidden(true);

        // First-person: draw the player's own arms at the hidden arm bones.
        if (!isReRender && this.transformType != null && this.transformType.firstPerson() && renderingArms
                && mc.player != null && this.currentBuffer != null) {
            AbstractClientPlayer player = mc.player;
            // The cast relies on the local player's renderer being a PlayerRenderer, which
            // supplies the arm and sleeve parts.
            PlayerRenderer playerRenderer = (PlayerRenderer) mc.getEntityRenderDispatcher().getRenderer(player);
            PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
            // The bone's full transform is applied in GeckoLib's cube order, so the arm lands
            // where the hidden bone would be. popPose below undoes it.
            stack.pushPose();
            RenderUtil.translateMatrixToBone(stack, bone);
            RenderUtil.translateToPivotPoint(stack, bone);
            RenderUtil.rotateMatrixAroundBone(stack, bone);
            RenderUtil.scaleMatrixForBone(stack, bone);
            RenderUtil.translateAwayFromPivotPoint(stack, bone);
            ResourceLocation loc = player.getSkin().texture();
            // The left arm is used only for FIRST_PERSON_LEFT_HAND. Any other first-person context
            // reaches the right-arm branch.
            if (name.equals("arm") && this.transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
                // If alignArmToCube returns false, a fixed offset is applied instead: one pixel
                // sideways (-0.0625) and two pixels up (0.125).
                if (!AnimUtils.alignArmToCube(stack, bone, model.leftArm))
                    stack.translate(-0.0625F, 0.125F, 0.0F);
                // An invisible player still gets the transform, but nothing is drawn. The skin is
                // drawn solid and the sleeve translucent, both with no overlay.
                if (!player.isInvisible()) {
                    AnimUtils.renderTexturedArmPart(model.leftArm, bone, stack,
                            this.currentBuffer.getBuffer(RenderType.entitySolid(loc)), packedLightIn,
                            OverlayTexture.NO_OVERLAY, 2);
                    AnimUtils.renderTexturedArmPart(model.leftSleeve, bone, stack,
                            this.currentBuffer.getBuffer(RenderType.entityTranslucent(loc)), packedLightIn,
                            OverlayTexture.NO_OVERLAY, 2);
                }
            } else if (name.equals("arm")) {
                // This mirrors the left branch, with the fallback x offset at +0.0625.
                if (!AnimUtils.alignArmToCube(stack, bone, model.rightArm))
                    stack.translate(0.0625F, 0.125F, 0.0F);
                if (!player.isInvisible()) {
                    AnimUtils.renderTexturedArmPart(model.rightArm, bone, stack,
                            this.currentBuffer.getBuffer(RenderType.entitySolid(loc)), packedLightIn,
                            OverlayTexture.NO_OVERLAY, 2);
                    AnimUtils.renderTexturedArmPart(model.rightSleeve, bone, stack,
                            this.currentBuffer.getBuffer(RenderType.entityTranslucent(loc)), packedLightIn,
                            OverlayTexture.NO_OVERLAY, 2);
                }
            }
            stack.popPose();
        }
        super.renderRecursively(stack, animatable, bone, type, buffer, bufferIn, isReRender, partialTick, packedLightIn,
                packedOverlayIn, color);
    }

    /**
     * Blade trail: for each bone {@link BladeTrailSupport} wants, the bone pivot
     * is run through the pose matrix and captured as a trail point.
     */
    private final class UltimateBladeTrailLayer extends GeoRenderLayer<AscendedTormentItem> {
        UltimateBladeTrailLayer(AscendedTormentItemRenderer renderer) { super(renderer); }

        @Override
        public void renderForBone(PoseStack pose, AscendedTormentItem item, GeoBone bone, RenderType type,
                MultiBufferSource buffers, VertexConsumer vertex, float partial, int light, int overlay) {
            // The context comes from GeckoLib's renderPerspective, not transformType, and is an
            // empty string when no perspective is set.
            String context = AscendedTormentItemRenderer.this.renderPerspective == null
                    ? "" : AscendedTormentItemRenderer.this.renderPerspective.name();
            net.minecraft.world.item.ItemStack stack = AscendedTormentItemRenderer.this.currentItemStack;
            if (!BladeTrailSupport.wants(stack, context, bone.getName()))
                return;
            // Pivots are in model pixels, so dividing by 16 gives blocks before the pose matrix
            // maps them into render space. A pivot of (0, 24, 0) becomes (0, 1.5, 0).
            Vector3f p = pose.last().pose().transformPosition(new Vector3f(
                    bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F));
            // The captured point is drawn at once into the same buffer source the layer received.
            BladeTrailSupport.draw(BladeTrailSupport.capture(stack, context, bone.getName(),
                    p.x, p.y, p.z, partial), buffers);
        }
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Wrap the buffers for the extra enchantment glint.
        buffers = ExtraItemGlint.wrap(buffers, stack);
        // The previous flag is restored in finally, so an exception or a nested call cannot leave
        // GUI mode switched on.
        boolean previousGuiPass = this.geckoGuiPass;
        this.geckoGuiPass = context == net.minecraft.world.item.ItemDisplayContext.GUI;
        try {
            // GUI renders replace the incoming light with the same fixed value the glow passes
            // use.
            if (this.geckoGuiPass) light = 15728880;
            // If no static mesh can be built, the GUI render falls through to the animated path
            // with the flag still set, so it still gets full-bright render types.
            if (context == net.minecraft.world.item.ItemDisplayContext.GUI && geckoStaticGui(stack, pose, buffers, light, overlay))
                return;
            geckoAnimatedByItem(stack, context, pose, buffers, light, overlay);
        } finally {
            this.geckoGuiPass = previousGuiPass;
        }
    }

    /**
     * Returns false before changing any render state when StaticItemGuiSupport yields no mesh.
     * Otherwise it draws the base and glow meshes, flushes them and returns true.
     */
    private boolean geckoStaticGui(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        AscendedTormentItem item = (AscendedTormentItem) stack.getItem();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(item));
        float[] mesh = StaticItemGuiSupport.mesh(model, "arm;arm");
        if (mesh == null)
            return false;

        setupLightingForGuiRender();
        RenderType type = GuiItemLighting.fullBright(getGeoModel().getTextureResource(item));
        VertexConsumer vertex = ItemRenderer.getFoilBufferDirect(buffers, type, true, stack.hasFoil());
        pose.pushPose();
        try {
            // The item is scaled by GeckoLib's item scale, then the origin moves to the centre of
            // the item cube, with y at 0.51.
            pose.scale(this.scaleWidth, this.scaleHeight, this.scaleWidth);
            pose.translate(0.5F, 0.51F, 0.5F);
            StaticItemGuiSupport.draw(mesh, pose.last(), vertex, light, overlay, -1);
            RenderType glowType = GuiItemLighting.cutoutGlow(ITEM_GLOW_TEXTURE);
            StaticItemGuiSupport.draw(mesh, pose.last(), buffers.getBuffer(glowType), 15728880, OverlayTexture.NO_OVERLAY, -1);
            // Batched vertices are only drawn at endBatch, so the flush has to happen here, while
            // GUI lighting is still set. It targets the unwrapped buffers if they are a
            // BufferSource, and otherwise the client's main buffer source.
            MultiBufferSource.BufferSource flush = ExtraItemGlint.unwrap(buffers) instanceof MultiBufferSource.BufferSource supplied
                    ? supplied
                    : Minecraft.getInstance().renderBuffers().bufferSource();
            flush.endBatch();
        } finally {
            // This runs even on failure, restoring the pose, depth testing and 3D item lighting
            // for later item renders.
            pose.popPose();
            RenderSystem.enableDepthTest();
            Lighting.setupFor3DItems();
        }
        return true;
    }

    private static final ResourceLocation ITEM_GLOW_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "lanvirel", "textures/item/ascendedtormentglow.png");

    private static final class ItemGlowLayer extends GeoRenderLayer<AscendedTormentItem> {
        ItemGlowLayer(AscendedTormentItemRenderer renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack pose, AscendedTormentItem item, BakedGeoModel model, RenderType baseType,
                MultiBufferSource buffers, VertexConsumer vertices, float partial, int light, int overlay) {
            RenderType type = GuiItemLighting.cutoutGlow(ITEM_GLOW_TEXTURE);
            // The whole model is re-rendered with the glow texture at the fixed light and no
            // overlay, tinted by the renderer's render colour.
            getRenderer().reRender(model, pose, buffers, item, type, buffers.getBuffer(type), partial,
                    15728880, OverlayTexture.NO_OVERLAY,
                    getRenderer().getRenderColor(item, partial, light).argbInt());
        }
    }
}
