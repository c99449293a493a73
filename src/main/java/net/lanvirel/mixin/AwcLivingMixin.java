/*
 * Hooks LivingEntity ticking, AI, travel, jumping, climbable checks and save data into the climber
 * helper. Each hook first resolves a climber. A climber exists only when the entity implements
 * AwcEnabled with climbing allowed and also implements IAdvancedClimber; otherwise vanilla
 * behaviour runs untouched.
 */
package net.lanvirel.mixin;

import com.nyfaria.awcapi.ClimberHelper;
import com.nyfaria.awcapi.entity.IAdvancedClimber;

import net.lanvirel.entity.AwcEnabled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class AwcLivingMixin {
    @Unique
    private IAdvancedClimber geckoRenderer$climber() {
        return this instanceof AwcEnabled settings && settings.geckoClimbingAllowed() && this instanceof IAdvancedClimber climber ? climber : null;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void geckoRenderer$tick(CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        if (climber != null) ClimberHelper.tickClimber(climber);
    }

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void geckoRenderer$ai(CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        if (climber != null) ClimberHelper.livingTickClimber(climber);
    }

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void geckoRenderer$travel(Vec3 motion, CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        if (climber != null && ClimberHelper.handleTravel(climber, motion)) {
            // A cancelled travel skips the RETURN hook below, so postTravel is called here to keep
            // it running exactly once per travel.
            ClimberHelper.postTravel(climber, motion);
            ci.cancel();
        }
    }

    @Inject(method = "travel", at = @At("RETURN"))
    private void geckoRenderer$postTravel(Vec3 motion, CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        if (climber != null) ClimberHelper.postTravel(climber, motion);
    }

    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void geckoRenderer$jump(CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        // A jump the helper handles replaces the vanilla jump entirely.
        if (climber != null && ClimberHelper.handleJump(climber)) ci.cancel();
    }

    @Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
    private void geckoRenderer$vanillaClimbing(CallbackInfoReturnable<Boolean> cir) {
        // Climbers never report a vanilla climbable block, so vanilla climbing logic does not act
        // on them.
        if (geckoRenderer$climber() != null) cir.setReturnValue(false);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void geckoRenderer$save(CompoundTag tag, CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        if (climber != null) {
            CompoundTag data = new CompoundTag();
            climber.getClimberComponent().writeToNbt(data);
            // Written under its own key, and only for climbers; entities with climbing off write
            // nothing.
            tag.put("GeckoRendererAWC", data);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
    private void geckoRenderer$load(CompoundTag tag, CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        // Type 10 is the NBT compound id, so a missing or differently typed entry is skipped and
        // the component keeps its current state.
        if (climber != null && tag.contains("GeckoRendererAWC", 10))
            climber.getClimberComponent().readFromNbt(tag.getCompound("GeckoRendererAWC"));
    }
}
