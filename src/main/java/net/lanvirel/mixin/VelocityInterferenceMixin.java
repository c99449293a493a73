/*
 * Lets a ridden entity keep a locally applied velocity boost when an all-zero motion update
 * arrives. geckoProtectVelocity records the rider id, start tick and window length. The lerpMotion
 * hook then cancels a zero update only while that window is open, on the client that controls the
 * entity, with the recorded player as first passenger, and with the entity airborne,
 * collision-free and still moving. Every other update passes through unchanged.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.VelocityInterferenceProtection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class VelocityInterferenceMixin implements VelocityInterferenceProtection {
    @Unique
    private int geckoVelocityRiderId;

    @Unique
    private int geckoVelocityStartTick;

    @Unique
    private int geckoVelocityDuration;

    @Override
    public void geckoProtectVelocity(int riderId, int gameTick, int durationTicks) {
        this.geckoVelocityRiderId = riderId;
        this.geckoVelocityStartTick = gameTick;
        this.geckoVelocityDuration = durationTicks;
    }

    @Inject(method = "lerpMotion(DDD)V", at = @At("HEAD"), cancellable = true)
    private void preserveLocalBoost(double x, double y, double z, CallbackInfo callback) {
        if (this.geckoVelocityDuration <= 0 || x != 0.0 || y != 0.0 || z != 0.0) {
            return;
        }

        Entity self = (Entity) (Object) this;
        int elapsed = self.tickCount - this.geckoVelocityStartTick;
        // A negative elapsed value or an expired window clears the duration, so later updates
        // return at the first check. The start tick is compared with the entity's tickCount: with
        // start 100 and duration 10, ticks 100–109 are protected and tick 110 clears it.
        if (elapsed < 0 || elapsed >= this.geckoVelocityDuration) {
            this.geckoVelocityDuration = 0;
            return;
        }

        if (self.level().isClientSide()
                && self.isControlledByLocalInstance()
                && self.getFirstPassenger() instanceof Player rider
                && rider.getId() == this.geckoVelocityRiderId
                && !self.onGround()
                && !self.horizontalCollision
                && !self.verticalCollision
                && !(self.getDeltaMovement().lengthSqr() < 2.5E-3)) {
            callback.cancel();
        }
    }
}
