// Stand-in for the host class net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer: declares only what the mod uses.
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import com.mojang.blaze3d.vertex.PoseStack;

/** Draws items whose model says they are drawn by code; the base draws nothing. */
public class BlockEntityWithoutLevelRenderer {
    /**
     * Minecraft's base draws shields, heads and tridents; this draws nothing.
     */
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) { }
}
