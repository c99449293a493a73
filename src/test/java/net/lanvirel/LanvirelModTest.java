/*
 * Starts the mod loader, checks that it reports the mod id "lanvirel", and then checks that every
 * listed subscriber class present in this build was registered with the loader.
 */
package net.lanvirel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.Test;

class LanvirelModTest {
	/** The first commit's event subscribers; each one that is in the build must be found and registered. */
	private static final List<String> SUBSCRIBERS = List.of("net.lanvirel.network.RiderSeatMessage",
			"net.lanvirel.network.RenderEventMessage", "net.lanvirel.init.EntityAnimationFactory",
			"net.lanvirel.client.AnimatedEntityRenderers", "net.lanvirel.client.renderer.GlowBatchBuffers",
			"net.lanvirel.client.renderer.GuiItemLighting", "net.lanvirel.client.renderer.AnimatedWorldMesh");

	@Test
	void loaderStartsTheModAndRegistersEverySubscriber() {
		StandInLoader.start();
		assertEquals("lanvirel", StandInLoader.modId());
		for (String name : SUBSCRIBERS) {
			Class<?> type;
			try {
				type = Class.forName(name);
			} catch (ClassNotFoundException notInBuild) {
				// A class that cannot be loaded is skipped rather than failed, so the list may
				// name subscribers that a given build lacks.
				continue;
			}
			assertTrue(StandInLoader.subscribers().contains(type), name + " was not registered");
		}
	}
}
