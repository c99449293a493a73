/*
 * Declares two key mappings and registers them on the mod bus. The nested Presses class polls them
 * every client tick on the game bus, since key registration and tick events come from different
 * buses.
 */
package net.lanvirel.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.lanvirel.network.WaypointKeyMessage;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The waypoint keys. A press with no screen open runs the waypoint's teleport for the local player
 * and tells the server, which runs it for the sender.
 */
@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WaypointKeys {
	/**
	 * J and K by default; the name and category strings are translation keys.
	 */
	public static final KeyMapping WAYPOINT_1 = new KeyMapping("key.lanvirel.waypoint_1", InputConstants.KEY_J, "key.categories.lanvirel");
	public static final KeyMapping WAYPOINT_2 = new KeyMapping("key.lanvirel.waypoint_2", InputConstants.KEY_K, "key.categories.lanvirel");

	private WaypointKeys() {
	}

	@SubscribeEvent
	public static void register(RegisterKeyMappingsEvent event) {
		event.register(WAYPOINT_1);
		event.register(WAYPOINT_2);
	}

	@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
	public static final class Presses {
		private Presses() {
		}

		@SubscribeEvent
		public static void onClientTick(ClientTickEvent.Post event) {
			// Loops until no click is left, so several presses within one tick each count.
			while (WAYPOINT_1.consumeClick())
				press(1);
			while (WAYPOINT_2.consumeClick())
				press(2);
		}
	}

	private static void press(int waypoint) {
		Minecraft minecraft = Minecraft.getInstance();
		// With no player, or while a screen is open, the click is still consumed but ignored.
		if (minecraft.player == null || minecraft.screen != null)
			return;
		// The client runs its own copy of the action before the message is sent.
		WaypointKeyMessage.pressAction(minecraft.player, waypoint);
		PacketDistributor.sendToServer(new WaypointKeyMessage(waypoint));
	}
}
