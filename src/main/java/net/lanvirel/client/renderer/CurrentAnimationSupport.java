/*
 * Reports the name of the animation currently playing on one named GeckoLib controller of an
 * entity. It returns an empty string off the client thread, for null arguments, for non-GeoEntity
 * entities or ones outside the client's current level, or when the controller is absent, stopped
 * or has nothing queued.
 */
package net.lanvirel.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;

public final class CurrentAnimationSupport {
	private CurrentAnimationSupport() {
	}

	public static String animation(Entity entity, String controllerName) {
		Minecraft minecraft = Minecraft.getInstance();
		if (entity == null || controllerName == null || !minecraft.isSameThread() || minecraft.level == null
				|| entity.level() != minecraft.level || !(entity instanceof GeoEntity geo))
			return "";
		AnimationController<?> controller = geo.getAnimatableInstanceCache().getManagerForId(entity.getId())
				.getAnimationControllers().get(controllerName.trim());
		if (controller == null || controller.getAnimationState() == AnimationController.State.STOPPED)
			return "";
		AnimationProcessor.QueuedAnimation current = controller.getCurrentAnimation();
		return current == null ? "" : current.animation().name();
	}
}
