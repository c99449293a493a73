/*
 * Sends render-event payloads in both directions and sets screen effects by name. It checks the
 * static effect and tint that GeckoRendererEffects and EntityTint.draw keep, and how bad names are
 * handled.
 */
package net.lanvirel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.lanvirel.client.renderer.EntityTint;
import net.lanvirel.client.renderer.GeckoRendererEffects;
import net.minecraft.client.main.WorldCommands;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RenderEventTest {
	private static final String SEPIA = "lanvirel:shaders/post/geckorenderer/sepia.json";

	@BeforeAll
	static void start() {
		StandInLoader.start();
	}

	@AfterEach
	void clear() {
		// The effect and tint are static, so each test ends by sending "none" with an all-ones
		// tint; otherwise one test's state would leak into the next.
		PacketDistributor.sendToPlayer(WorldCommands.serverPlayer(), new RenderEventMessage(new RenderEventData("none", 0xFFFFFFFF)));
	}

	@Test
	void serverRenderEventSetsTheClientsEffectAndTint() {
		PacketDistributor.sendToPlayer(WorldCommands.serverPlayer(), new RenderEventMessage(new RenderEventData("sepia", 0xFF8080FF)));
		// The preset name sepia resolves to the full post-shader path.
		assertEquals(SEPIA, GeckoRendererEffects.current());
		assertEquals(0xFF8080FF, EntityTint.draw);
		// Copies received on the server are ignored.
		PacketDistributor.sendToServer(new RenderEventMessage(new RenderEventData("none", 0xFF000000)));
		assertEquals(SEPIA, GeckoRendererEffects.current());
		assertEquals(0xFF8080FF, EntityTint.draw);
	}

	@Test
	void screenEffectByPresetNameAndCleared() {
		// Surrounding spaces and capital letters are accepted: " Sepia " reaches the same chain as
		// "sepia".
		GeckoRendererEffects.set(" Sepia ");
		assertEquals(SEPIA, GeckoRendererEffects.current());
		// A missing chain is refused and leaves the effect as it was.
		GeckoRendererEffects.set("lanvirel:no_such_effect");
		assertEquals(SEPIA, GeckoRendererEffects.current());
		// An invalid id is warned about once, and the effect stays.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is captured so the warning can be counted, then restored in finally.
		System.setErr(new PrintStream(log, true));
		try {
			GeckoRendererEffects.set("Bad:Name");
			GeckoRendererEffects.set("Bad:Name");
		} finally {
			System.setErr(err);
		}
		// A limit of -1 keeps trailing empty parts, so the number of parts minus one is the number
		// of occurrences. Two bad calls must warn only once.
		assertEquals(1, log.toString().split("Invalid screen effect identifier", -1).length - 1, log.toString());
		assertEquals(SEPIA, GeckoRendererEffects.current());
		GeckoRendererEffects.set("none");
		// "none" clears the effect, and current then returns an empty string.
		assertEquals("", GeckoRendererEffects.current());
	}
}
