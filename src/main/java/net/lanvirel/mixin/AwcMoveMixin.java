/*
 * Wraps Entity.move with climber helper calls before and after the vanilla movement, and lets the
 * helper adjust the block position reported as ground. A climber is found only when the entity
 * implements AwcEnabled with climbing allowed and also implements IAdvancedClimber.
 */
package net.lanvirel.mixin;

import com.nyfaria.awcapi.ClimberHelper;
import com.nyfaria.awcapi.entity.IAdvancedClimber;

import net.lanvirel.entity.AwcEnabled;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class AwcMoveMixin {
    @Unique
    private IAdvancedClimber geckoRenderer$climber() {
        return this instanceof AwcEnabled settings && settings.geckoClimbingAllowed() && this instanceof IAdvancedClimber climber ? climber : null;
    }

    @Inject(method = "move", at = @At("HEAD"))
    private void geckoRenderer$before(MoverType type, Vec3 motion, CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        // The final true marks this as the before-move phase; the RETURN hook passes false.
        if (climber != null) ClimberHelper.handleMove(climber, type, motion, true);
    }

    @Inject(method = "move", at = @At("RETURN"))
    private void geckoRenderer$after(MoverType type, Vec3 motion, CallbackInfo ci) {
        IAdvancedClimber climber = geckoRenderer$climber();
        if (climber != null) ClimberHelper.handleMove(climber, type, motion, false);
    }

    @Inject(method = "getOnPos()Lnet/minecraft/core/BlockPos;", at = @At("RETURN"), cancellable = true)
    private void geckoRenderer$ground(CallbackInfoReturnable<BlockPos> cir) {
        IAdvancedClimber climber = geckoRenderer$climber();
        // Passes the vanilla result to the helper and returns the position it gives instead.
        if (climber != null) cir.setReturnValue(ClimberHelper.getAdjustedOnPosition(climber, cir.getReturnValue()));
    }
}
