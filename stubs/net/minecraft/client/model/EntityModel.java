// Stand-in for the host class net.minecraft.client.model.EntityModel: declares only what the mod uses.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** A vanilla entity model: poses its parts for an entity, then writes them into a buffer. */
public abstract class EntityModel<T extends Entity> {
    /**
     * Fixed here; the game's model takes this from a function given to its constructor, with
     * entityCutoutNoCull as the default.
     */
    public final RenderType renderType(ResourceLocation texture) { return RenderType.entityCutoutNoCull(texture); }

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);

    public abstract void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color);
}
