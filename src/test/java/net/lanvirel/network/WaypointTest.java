package net.lanvirel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.lanvirel.procedures.Coord1tpProcedure;
import net.lanvirel.procedures.Coord2tpProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.ItemCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The waypoint procedures called for the server player, as the waypoint keys' server handler would. */
class WaypointTest {
	private ServerPlayer player;

	@BeforeAll
	static void start() {
		StandInLoader.start();
	}

	@BeforeEach
	void reset() {
		player = WorldCommands.serverPlayer();
		player.getData(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown = 0;
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
		player.messages.clear();
	}

	private String lastMessage() {
		return player.messages.get(player.messages.size() - 1).getString();
	}

	@Test
	void waypointOneTeleportsToTheBlockCentreThenCoolsDown() {
		ItemCommands.give(List.of("warp_wayfinder", "{target_1_x:10d,target_1_y:64d,target_1_z:-3d,target_2_x:4d,target_2_y:70d,target_2_z:8d}"));
		Coord1tpProcedure.execute(player);
		assertEquals(List.of(10.5, 65.0, -2.5), List.of(player.getX(), player.getY(), player.getZ()));
		assertEquals("Successfully teleported to waypoint 1", lastMessage());
		WorldCommands.tick(1);
		assertEquals(11999, Minecraft.getInstance().player.getData(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown);
		Coord1tpProcedure.execute(player);
		assertEquals("Cannot teleport while the item is cooling down", lastMessage());
		assertEquals(65.0, player.getY());
		WorldCommands.tick(11999);
		assertEquals(0, Minecraft.getInstance().player.getData(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown);
		Coord1tpProcedure.execute(player);
		assertEquals("Successfully teleported to waypoint 1", lastMessage());
	}

	@Test
	void waypointTwoUsesItsOwnKeysAndSharesTheCooldown() {
		ItemCommands.give(List.of("warp_wayfinder", "{target_2_x:4d,target_2_y:70d,target_2_z:8d}", "offhand"));
		Coord2tpProcedure.execute(player);
		assertEquals(List.of(4.5, 71.0, 8.5), List.of(player.getX(), player.getY(), player.getZ()));
		assertEquals("Successfully teleported to waypoint 2", lastMessage());
		Coord1tpProcedure.execute(player);
		assertEquals("Cannot teleport while the item is cooling down", lastMessage());
	}
}
