// Stand-in for the host class net.minecraft.client.renderer.entity.ItemRenderer: declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Draws item stacks: an item with a custom renderer (its client extensions) is drawn by it, in the
 * unit item box; any other item is a flat square of its item texture.
 */
public class ItemRenderer {
    private static final ResourceLocation MISSING = ResourceLocation.parse("minecraft:textures/misc/unknown_item.png");

    /**
     * Level and seed are ignored, and ordinary items get no transform for the display context;
     * Minecraft uses level and seed to pick the baked model and applies the context's display
     * transform.
     */
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack poseStack, MultiBufferSource buffers, Level level, int seed) {
        if (stack == null || stack.isEmpty()) return;
        BlockEntityWithoutLevelRenderer custom = IClientItemExtensions.of(stack.getItem()).getCustomRenderer();
        poseStack.pushPose();
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        if (custom != null) {
            custom.renderByItem(stack, context, poseStack, buffers, packedLight, packedOverlay);
        } else {
            VertexConsumer buffer = getFoilBufferDirect(buffers, RenderType.entityCutout(itemTexture(stack.getItem())), true, stack.hasFoil());
            PoseStack.Pose pose = poseStack.last();
            float[][] corners = {{0, 0, 0, 1}, {1, 0, 1, 1}, {1, 1, 1, 0}, {0, 1, 0, 0}};
            for (float[] c : corners)
                buffer.addVertex(pose, c[0], c[1], 0.5F).setColor(-1).setUv(c[2], c[3]).setOverlay(packedOverlay).setLight(packedLight).setNormal(pose, 0, 0, 1);
        }
        poseStack.popPose();
    }

    /** textures/item/<id>.png of the item's id (its toString), or the missing texture. */
    private static ResourceLocation itemTexture(Item item) {
        ResourceLocation id = ResourceLocation.tryParse(String.valueOf(item));
        return id == null ? MISSING : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
    }

    /** The type's buffer; with foil, every vertex also goes to the glint batch. */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean isItem, boolean hasFoil) {
        VertexConsumer base = buffers.getBuffer(type);
        // isItem is ignored, so the entity glint type is always used; Minecraft takes the item
        // glint type when isItem is true.
        return hasFoil ? new Both(buffers.getBuffer(RenderType.entityGlintDirect()), base) : base;
    }

    private record Both(VertexConsumer first, VertexConsumer second) implements VertexConsumer {
        public VertexConsumer addVertex(float x, float y, float z) { first.addVertex(x, y, z); second.addVertex(x, y, z); return this; }
        public VertexConsumer setColor(float r, float g, float b, float a) { first.setColor(r, g, b, a); second.setColor(r, g, b, a); return this; }
        public VertexConsumer setColor(int argb) { first.setColor(argb); second.setColor(argb); return this; }
        public VertexConsumer setUv(float u, float v) { first.setUv(u, v); second.setUv(u, v); return this; }
        public VertexConsumer setUv1(int u, int v) { first.setUv1(u, v); second.setUv1(u, v); return this; }
        public VertexConsumer setLight(int light) { first.setLight(light); second.setLight(light); return this; }
        public VertexConsumer setOverlay(int overlay) { first.setOverlay(overlay); second.setOverlay(overlay); return this; }
        public VertexConsumer setNormal(float x, float y, float z) { first.setNormal(x, y, z); second.setNormal(x, y, z); return this; }
    }
}
