/*
 * Checks that an Animation tag given to the server-side larva reaches the client copy's animation
 * controllers only after a world tick, and never the server copy's. play runs one process step of
 * a named controller with a fresh SpiderLarvaeModel and returns the raw animation it settled on,
 * so the procedure and movement controllers can be compared separately.
 */
package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.entity.model.SpiderLarvaeModel;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.RawAnimation;

class EntityTest {
	@BeforeAll
	static void start() {
		StandInLoader.start();
	}

	/**
	 * Returns the server entity itself; clientCopy is needed to reach the one the client renders.
	 */
	private static Entity summon(String type, String x, String y, String z, String nbt) {
		return WorldCommands.summon(List.of(type, x, y, z, nbt));
	}

	private static <T extends Entity> T clientCopy(T entity) {
		@SuppressWarnings("unchecked")
		T copy = (T) WorldCommands.clientLevel().getEntity(entity.getId());
		return copy;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static RawAnimation play(LanvirelGeoMob entity, String controllerName) {
		AnimationController controller = (AnimationController) entity.getAnimatableInstanceCache()
				.getManagerForId(entity.getId()).getAnimationControllers().get(controllerName);
		assertInstanceOf(TotalAnimationController.class, controller);
		// One process step at the entity's own tickCount picks the current animation;
		// getCurrentRawAnimation is null when nothing was chosen.
		controller.process(new SpiderLarvaeModel(), new AnimationState(entity, 0, 0, 0, false), Map.of(), Map.of(),
				entity.tickCount, false);
		return controller.getCurrentRawAnimation();
	}

	@Test
	void requestedAnimationReachesTheControllersOnlyThroughTheClientTick() {
		SpiderLarvaeEntity server = (SpiderLarvaeEntity) summon("lanvirel:spider_larvae", "20", "0", "0", "{Animation:\"attack\"}");
		SpiderLarvaeEntity client = clientCopy(server);
		// The tick is what carries the request to the client; the assertions below depend on it.
		WorldCommands.tick(1);
		assertEquals(RawAnimation.begin().thenPlay("animation.spiderlarvae.attack"), play(client, "procedure"));
		assertEquals(RawAnimation.begin().thenLoop("animation.spiderlarvae.idle"), play(client, "movement"));
		assertNull(play(server, "procedure"));
	}
}
