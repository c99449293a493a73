/*
 * Tilts GeckoLib-rendered entities to match the surface they are climbing on. Before the renderer
 * applies its usual rotations, the injected hook asks the climber for its orientation at the
 * partial tick and builds a quaternion from its yaw and pitch. If smoothing is on, it eases that
 * rotation through a per-entity AwcVisualTurn kept in a weak map. It then multiplies the result
 * into the pose stack around the bounding-box center. The entity must implement both AwcEnabled
 * and IAdvancedClimber and report climbing allowed; otherwise rendering is left untouched.
 */
package net.lanvirel.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nyfaria.awcapi.entity.IAdvancedClimber;
import com.nyfaria.awcapi.entity.Orientation;

import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.client.AwcVisualTurn;
import net.lanvirel.entity.AwcEnabled;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

@Mixin(value = GeoEntityRenderer.class, remap = false)
public abstract class AwcRenderMixin {
    /**
     * Keys are held weakly, so turn state for an entity that is no longer referenced elsewhere can
     * be collected. Each entity gets one AwcVisualTurn that carries smoothing across frames.
     */
    @Unique
    private final Map<Entity, AwcVisualTurn> geckoRenderer$turns = new WeakHashMap<>();
    @Shadow protected float scaleWidth;
    @Shadow protected float scaleHeight;

    @Inject(method = "applyRotations(Lnet/minecraft/world/entity/Entity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V", at = @At("HEAD"))
    private void geckoRenderer$surfaceRotation(Entity heldEntity, PoseStack poseStack, float ageInTicks, float entityYaw, float partialTick, float nativeScale, CallbackInfo ci) {
        if (heldEntity instanceof AwcEnabled settings && settings.geckoClimbingAllowed() && heldEntity instanceof IAdvancedClimber climber) {
            float entityScale = nativeScale;
            float scaleX = scaleWidth * entityScale;
            float scaleY = scaleHeight * entityScale;
            // The rotation is skipped when either scale is non-finite or near zero, because the
            // pose stack is later scaled by 1/scaleX and 1/scaleY; a scale of 0, for example,
            // would give an infinite factor.
            if (!Float.isFinite(scaleX)
                    || !Float.isFinite(scaleY)
                    || Math.abs(scaleX) < 1.0E-6F
                    || Math.abs(scaleY) < 1.0F * 1.0E-6F) {
                return;
            }
            Orientation orientation = climber.calculateOrientation(partialTick);
            // The third turn applies the yaw again, its negative, or nothing, depending on the
            // sign of 0.5 minus the sum of the orientation's three components.
            Quaternionf quaternionf = new Quaternionf()
                    .rotationY((float) Math.toRadians(orientation.yaw))
                    .rotateX((float) Math.toRadians(orientation.pitch))
                    .rotateY((float) Math.toRadians(Math.signum(0.5F - orientation.componentY - orientation.componentZ - orientation.componentX) * orientation.yaw));
            AwcEnabled awcEntity = (AwcEnabled) heldEntity;
            if (awcEntity.geckoAwcSmooth()) {
                // The entity's own heading (180 - entityYaw) is folded into the target before
                // sampling and taken back out by rotating entityYaw - 180 afterwards. Smoothing
                // therefore acts on the full visual heading, while the pose stack still receives
                // only the surface rotation once the sample reaches the target.
                Quaternionf target = new Quaternionf(quaternionf)
                        .rotateY((float) Math.toRadians(180.0F - entityYaw));
                quaternionf = geckoRenderer$turns
                        .computeIfAbsent(heldEntity, ignored -> new AwcVisualTurn())
                        .sample(
                                heldEntity.level(),
                                heldEntity.level().getGameTime(),
                                partialTick,
                                target,
                                awcEntity.geckoAwcTurnRate())
                        .rotateY((float) Math.toRadians(entityYaw - 180.0F));
            }
            // Rotate around the bounding box center, undoing the model scale so the rotation is not distorted
            Vec3 center = heldEntity.getBoundingBox().getCenter().subtract(heldEntity.position());
            // The center offset is in world units relative to the entity position, so it sits
            // between this inverse scale and the reapplied scale below; X and Z both use the width
            // scale.
            poseStack.scale(1 / scaleX, 1 / scaleY, 1 / scaleX);
            poseStack.translate(center.x, center.y, center.z);
            poseStack.mulPose(quaternionf);
            poseStack.translate(-center.x, -center.y, -center.z);
            poseStack.scale(scaleX, scaleY, scaleX);
        }
    }
}
