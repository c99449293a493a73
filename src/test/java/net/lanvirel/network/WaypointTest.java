/*
 * Presses waypoint keys through ItemCommands and collects the chat texts shown to both the server
 * player and the local player. It checks that both players move to the waypoint stored on a held
 * wayfinder, and that a cooldown then blocks the next press.
 */
package net.lanvirel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ItemCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** The waypoint keys pressed in the stand-in client: the client teleports its player and the payload has the server do it. */
class WaypointTest {
	/**
	 * JUnit makes a new instance for each test, so this initializer starts the loader and fetches
	 * the server player before every test.
	 */
	private final ServerPlayer player = start();
	private final LocalPlayer local = Minecraft.getInstance().player;

	private static ServerPlayer start() {
		StandInLoader.start();
		return WorldCommands.serverPlayer();
	}

	/** Presses the key; returns the texts both sides showed. */
	private List<String> press(String waypoint) {
		// Both message lists are cleared first, so press returns only the texts from this key
		// press, server side first.
		player.messages.clear();
		local.messages.clear();
		ItemCommands.run("waypoint", List.of(waypoint));
		List<String> shown = new ArrayList<>();
		for (Component message : player.messages)
			shown.add(message.getString());
		for (Component message : local.messages)
			shown.add(message.getString());
		return shown;
	}

	@Test
	void keysTeleportToTheHeldWaypointsThenCoolDown() {
		// With no wayfinder held the key shows nothing and the player stays at the origin.
		assertEquals(List.of(), press("1"));
		assertEquals(Vec3.ZERO, player.position());
		ItemCommands.give(List.of("warp_wayfinder", "{target_1_x:10d,target_1_y:64d,target_1_z:-3d}"));
		assertEquals(List.of("Successfully teleported to waypoint 1"), press("1"));
		// Block 10, 64, -3 becomes 10.5, 65, -2.5: centred on the block in x and z and one block
		// higher.
		assertEquals(new Vec3(10.5, 65, -2.5), player.position());
		assertEquals(player.position(), local.position());
		// The client ran it for its own player too: its cooldown is set before the server syncs it.
		assertEquals(12000, local.getData(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown);
		// The cooldown set by the first teleport blocks waypoint 2 and the player does not move.
		assertEquals(List.of("Cannot teleport while the item is cooling down"), press("2"));
		assertEquals(new Vec3(10.5, 65, -2.5), player.position());
		// 12000 ticks, the full cooldown read above, so the next press is allowed.
		WorldCommands.tick(12000);
		// The off hand's wayfinder is used when the main hand holds none.
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		local.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		ItemCommands.give(List.of("warp_wayfinder", "{target_2_x:4d,target_2_y:70d,target_2_z:8d}", "offhand"));
		assertEquals(List.of("Successfully teleported to waypoint 2"), press("2"));
		// Block 4, 70, 8 becomes 4.5, 71, 8.5 by the same offsets.
		assertEquals(new Vec3(4.5, 71, 8.5), player.position());
		assertEquals(player.position(), local.position());
	}
}
