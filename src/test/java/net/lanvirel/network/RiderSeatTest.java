/*
 * Rides a mantis mount that takes its rider seat from a bone in the example pack. It checks where
 * the server seats the rider, where the camera sits and where the player model is drawn, and what
 * happens when the client reports a seat height out of range.
 */
package net.lanvirel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.lanvirel.mixin.MixinRun;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The local player riding a Mantis Mutilator whose seat bone comes from the example pack. */
class RiderSeatTest {
	@Test
	void riderIsDrawnAndViewsFromTheSeatWhoseHeightTheServerGets() {
		// The example pack is loaded inside the mixin loader before any mantis is summoned, so the
		// seat bone is known.
		MixinRun.run("--resourcepack", "example-pack");
		int follows = MixinRun.summon("summon mantis_mutilator 0 0 0 {RiderBone:\"seat\",RiderCameraFollow:1b}");
		// Two ticks let the seat position settle before it is printed.
		String out = MixinRun.run("ride " + follows, "tick 2", "seat", "render");
		// The seat bone is at 0 2.743 -0.387: the server seats the rider at its height, the camera is there,
		// and the sitting player is drawn below it by its hip height.
		assertTrue(out.contains("seat rider at 0.000 2.743 0.000 render offset 0.000 -0.704 -0.387 camera at 0.000 2.743 -0.387"
				+ " server height above mount 2.743"), out);
		// Drawn at 2.743 - 0.704 = 2.039, the seat height minus the render offset.
		assertTrue(out.contains("PlayerRenderer shadow 0.5\n  drawn at 0.000 2.039 -0.387\n"), out);
		// Placed at x 8 so it does not overlap the first mount.
		int stays = MixinRun.summon("summon mantis_mutilator 8 0 0 {RiderBone:\"seat\",RiderCameraFollow:0b}");
		out = MixinRun.run("ride " + stays, "tick 2", "seat");
		// Without camera follow the camera sits at the seat height above the mount but does not
		// take the bone's -0.387 z offset.
		assertTrue(out.contains("camera at 8.000 2.743 0.000 server height above mount 2.743"), out);
	}

	@Test
	void heightOutOfRangeReturnsTheRiderToTheNormalSeat() {
		// This test works directly in the test's own loader rather than through MixinRun, so it
		// adds the pack and starts the loader itself.
		RenderCommands.addResourcePack(Path.of("example-pack"));
		StandInLoader.start();
		Entity mount = WorldCommands.summon(List.of("mantis_mutilator", "0", "0", "0", "{RiderBone:\"seat\"}"));
		ServerPlayer player = WorldCommands.serverPlayer();
		player.startRiding(mount, true);
		WorldCommands.tick(2);
		// After two ticks the server has seated the rider at the seat bone's height.
		assertEquals(2.743, player.getY() - mount.getY(), 1e-3);
		// A reported height of 300 is out of range.
		PacketDistributor.sendToServer(new RiderSeatMessage(mount.getId(), 300.0F));
		WorldCommands.tick(1);
		// The server falls back to the mount's bounding-box height, the normal seat.
		assertEquals(mount.getBbHeight(), player.getY() - mount.getY(), 1e-6);
	}
}
