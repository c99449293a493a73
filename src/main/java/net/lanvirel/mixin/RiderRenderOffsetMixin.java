/*
 * Runs as EntityRenderer.getRenderOffset returns and adds RiderBoneAttachment's seat offset for
 * the rendered entity to vanilla's offset. The rider's model is then drawn at its mount's animated
 * seat.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.RiderBoneAttachment;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the offset to its mount's animated seat to a rider's render offset. */
@Mixin(EntityRenderer.class)
public abstract class RiderRenderOffsetMixin {
	@Inject(method = "getRenderOffset(Lnet/minecraft/world/entity/Entity;F)Lnet/minecraft/world/phys/Vec3;", at = @At("RETURN"), cancellable = true)
	private void riderSeatOffset(Entity entity, float partialTick, CallbackInfoReturnable<Vec3> callback) {
		Vec3 seat = RiderBoneAttachment.renderOffset(entity, partialTick);
		// With no offset, the vanilla value stands. Otherwise the sum replaces it: a vanilla (0,
		// 0, 0) plus a seat of (0, 0.5, 0) draws the rider half a block higher.
		if (seat != null)
			callback.setReturnValue(callback.getReturnValue().add(seat));
	}
}
