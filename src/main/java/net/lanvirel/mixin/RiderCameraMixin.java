/*
 * Hooks the end of Camera.setup, after vanilla has placed the camera for the frame, and shifts the
 * camera by the offset RiderBoneAttachment computes for the camera's entity. The two shadowed
 * members give the mixin access to the camera's own position getter and setter.
 */
package net.lanvirel.mixin;

import net.lanvirel.client.RiderBoneAttachment;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves a rider's camera, once the game has placed it, to its mount's animated seat. */
@Mixin(Camera.class)
public abstract class RiderCameraMixin {
	@Shadow
	public abstract Vec3 getPosition();

	@Shadow
	protected abstract void setPosition(Vec3 position);

	/**
	 * Injecting at TAIL means vanilla placement, including third-person distance, is already done,
	 * so the seat offset adds to it and is not overwritten.
	 */
	@Inject(method = "setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V", at = @At("TAIL"))
	private void riderSeatCamera(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo callback) {
		Vec3 seat = RiderBoneAttachment.cameraOffset(entity, partialTick);
		// A null offset leaves the camera where vanilla put it.
		if (seat != null)
			setPosition(getPosition().add(seat));
	}
}
