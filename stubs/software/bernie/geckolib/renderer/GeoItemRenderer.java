// Stand-in for the host class software.bernie.geckolib.renderer.GeoItemRenderer: declares only what the mod uses.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.renderer.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a GeckoLib item in a display context. renderByItem keeps the stack and context, then draws
 * through defaultRender (in the GUI with flat item lighting, flushing the buffers after). preRender
 * scales and centres the model in the unit item box on the first pass; actuallyRender animates it
 * on the first pass, then draws the bones.
 */
public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected ItemStack currentItemStack;
    protected ItemDisplayContext renderPerspective;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() { return model; }

    @Override
    public T getAnimatable() { return animatable; }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoItemRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    /** Animations are kept per item stack. */
    @Override
    public long getInstanceId(T animatable) { return System.identityHashCode(currentItemStack); }

    @Override
    public ResourceLocation getTextureLocation(T animatable) { return GeoRenderer.super.getTextureLocation(animatable); }

    /** Flat item lighting for drawing in the GUI. */
    public void setupLightingForGuiRender() { Lighting.setupForFlatItems(); }

    @Override
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        this.animatable = (T) stack.getItem();
        this.currentItemStack = stack;
        this.renderPerspective = context;
        // The partial tick is fixed at 0 in this stub, whereas GeckoLib takes it from the client's
        // frame timer, so animations here do not interpolate between ticks.
        float partialTick = 0;
        RenderType renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        VertexConsumer buffer = renderType == null ? null : ItemRenderer.getFoilBufferDirect(bufferSource, renderType, false, stack.hasFoil());
        if (context == ItemDisplayContext.GUI) {
            setupLightingForGuiRender();
            defaultRender(poseStack, animatable, bufferSource, renderType, buffer, 0, partialTick, packedLight);
            if (bufferSource instanceof MultiBufferSource.BufferSource source) source.endBatch();
            RenderSystem.enableDepthTest();
            Lighting.setupFor3DItems();
        } else {
            defaultRender(poseStack, animatable, bufferSource, renderType, buffer, 0, partialTick, packedLight);
        }
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        if (isReRender) return;
        if (scaleWidth != 1 || scaleHeight != 1) poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
        poseStack.translate(0.5f, 0.51f, 0.5f);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        if (!isReRender) {
            AnimationState<T> state = new AnimationState<>(animatable, 0, 0, partialTick, false);
            // In this stub the instance id is the identity hash of the current stack, so two
            // copies of the same stack animate separately; GeckoLib instead reads an id stored on
            // the stack, which copies share.
            long instanceId = getInstanceId(animatable);
            state.setData(DataTickets.TICK, animatable.getTick(currentItemStack));
            state.setData(DataTickets.ITEM_RENDER_PERSPECTIVE, renderPerspective);
            state.setData(DataTickets.ITEMSTACK, currentItemStack);
            this.model.addAdditionalStateData(animatable, instanceId, state::setData);
            this.model.handleAnimations(animatable, instanceId, state, partialTick);
        }
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }
}
