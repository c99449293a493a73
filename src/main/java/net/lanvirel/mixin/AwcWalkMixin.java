/*
 * Overrides GeckoLib's movement check for surface-climbing entities, so walk animations follow
 * motion along walls and ceilings. When the animatable is a LivingEntity and an AwcEnabled climber
 * that allows climbing, isMoving returns AwcWalkMotion's verdict on the last tick's position
 * change (current minus previous coordinates), judged against the climber's surface normal. Any
 * other animatable falls through to GeckoLib's own check.
 */
package net.lanvirel.mixin;

import com.nyfaria.awcapi.entity.IAdvancedClimber;

import net.lanvirel.client.AwcWalkMotion;
import net.lanvirel.entity.AwcEnabled;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;

@Mixin(value = AnimationState.class, remap = false)
public abstract class AwcWalkMixin {
    @Shadow public abstract GeoAnimatable getAnimatable();

    @Inject(method = "isMoving", at = @At("HEAD"), cancellable = true)
    private void geckoRenderer$surfaceWalking(CallbackInfoReturnable<Boolean> cir) {
        Object animatable = getAnimatable();
        if (animatable instanceof AwcEnabled settings && settings.geckoClimbingAllowed() && animatable instanceof IAdvancedClimber climber && animatable instanceof LivingEntity living) {
            Vec3 normal = climber.getOrientation().normal;
            // Setting the return value cancels the original method, so for qualifying entities
            // this fully replaces GeckoLib's check.
            cir.setReturnValue(AwcWalkMotion.moving(living.getX() - living.xo, living.getY() - living.yo, living.getZ() - living.zo, normal.x, normal.y, normal.z));
        }
    }
}
