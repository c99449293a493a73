/*
 * Draws the Colossal Web item through GeckoLib with a blade trail layer and no glow. renderByItem
 * sets a GUI flag that getRenderType reads to choose a full-bright type. It tries a static mesh in
 * the GUI, and otherwise runs the animated render. That render starts a trail frame before
 * GeckoLib's renderByItem, so the trail layer can capture bone pivots during it.
 */
package net.lanvirel.item.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lanvirel.client.renderer.BladeTrailSupport;
import net.lanvirel.client.renderer.GuiItemLighting;
import net.lanvirel.client.renderer.StaticItemGuiSupport;
import net.lanvirel.item.ColossalWebItem;
import net.lanvirel.item.model.ColossalWebItemModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ColossalWebItemRenderer extends GeoItemRenderer<ColossalWebItem> {

    /**
     * This is true only inside renderByItem for the GUI context and is restored in finally.
     */
    private boolean geckoGuiPass;

    public ColossalWebItemRenderer() {
        super(new ColossalWebItemModel());
        // The trail layer is the only layer, so nothing is drawn over the base model.
        addRenderLayer(new UltimateBladeTrailLayer(this));
    }

    @Override
    public RenderType getRenderType(ColossalWebItem animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        ResourceLocation textureId = getTextureLocation(animatable);
        return this.geckoGuiPass ? GuiItemLighting.fullBright(textureId) : RenderType.entityTranslucent(textureId);
    }

    /** Animated render through {@link GeoItemRenderer#renderByItem}. */
    private void geckoAnimatedByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack matrixStack,
            MultiBufferSource bufferIn, int combinedLightIn, int packedOverlayIn) {
        // The trail frame begins before the base render, so captures made by
        // UltimateBladeTrailLayer during that render belong to it.
        BladeTrailSupport.begin(stack, transformType.name());
        super.renderByItem(stack, transformType, matrixStack, bufferIn, combinedLightIn, packedOverlayIn);
    }

    /**
     * Blade trail: for each bone {@link BladeTrailSupport} wants, the bone pivot
     * is run through the pose matrix and captured as a trail point.
     */
    private final class UltimateBladeTrailLayer extends GeoRenderLayer<ColossalWebItem> {
        UltimateBladeTrailLayer(ColossalWebItemRenderer renderer) { super(renderer); }

        @Override
        public void renderForBone(PoseStack pose, ColossalWebItem item, GeoBone bone, RenderType type,
                MultiBufferSource buffers, VertexConsumer vertex, float partial, int light, int overlay) {
            // The context is an empty string when GeckoLib has no render perspective set.
            String context = ColossalWebItemRenderer.this.renderPerspective == null
                    ? "" : ColossalWebItemRenderer.this.renderPerspective.name();
            net.minecraft.world.item.ItemStack stack = ColossalWebItemRenderer.this.currentItemStack;
            if (!BladeTrailSupport.wants(stack, context, bone.getName()))
                return;
            // Dividing by 16 turns model pixels into blocks, so a pivot of (8, 16, 0) becomes
            // (0.5, 1, 0) before the pose matrix maps it into render space.
            Vector3f p = pose.last().pose().transformPosition(new Vector3f(
                    bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F));
            BladeTrailSupport.draw(BladeTrailSupport.capture(stack, context, bone.getName(),
                    p.x, p.y, p.z, partial), buffers);
        }
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // The flag is saved and restored, so it covers only this call, even if rendering throws.
        boolean previousGuiPass = this.geckoGuiPass;
        this.geckoGuiPass = context == net.minecraft.world.item.ItemDisplayContext.GUI;
        try {
            // GUI passes replace the incoming light with a fixed value.
            if (this.geckoGuiPass) light = 15728880;
            // A null static mesh sends the GUI case down the animated path, still with full-bright
            // render types.
            if (context == net.minecraft.world.item.ItemDisplayContext.GUI && geckoStaticGui(stack, pose, buffers, light, overlay))
                return;
            geckoAnimatedByItem(stack, context, pose, buffers, light, overlay);
        } finally {
            this.geckoGuiPass = previousGuiPass;
        }
    }

    /**
     * Builds a mesh from the baked model with an empty bone string. If none comes back, it returns
     * false before changing any render state.
     */
    private boolean geckoStaticGui(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        ColossalWebItem item = (ColossalWebItem) stack.getItem();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(item));
        float[] mesh = StaticItemGuiSupport.mesh(model, "");
        if (mesh == null)
            return false;

        setupLightingForGuiRender();
        RenderType type = GuiItemLighting.fullBright(getGeoModel().getTextureResource(item));
        VertexConsumer vertex = ItemRenderer.getFoilBufferDirect(buffers, type, true, stack.hasFoil());
        pose.pushPose();
        try {
            // The item is scaled by GeckoLib's item scale, then centred in the item cube, with y
            // at 0.51.
            pose.scale(this.scaleWidth, this.scaleHeight, this.scaleWidth);
            pose.translate(0.5F, 0.51F, 0.5F);
            StaticItemGuiSupport.draw(mesh, pose.last(), vertex, light, overlay, -1);
            // The flush must come before the lighting reset in finally, because batched vertices
            // are only drawn at endBatch. With no glint wrapping, the incoming buffers are tested
            // directly for BufferSource.
            MultiBufferSource.BufferSource flush = buffers instanceof MultiBufferSource.BufferSource supplied
                    ? supplied
                    : Minecraft.getInstance().renderBuffers().bufferSource();
            flush.endBatch();
        } finally {
            // This always restores the pose, depth testing and 3D item lighting, even after a
            // failure.
            pose.popPose();
            RenderSystem.enableDepthTest();
            Lighting.setupFor3DItems();
        }
        return true;
    }
}
