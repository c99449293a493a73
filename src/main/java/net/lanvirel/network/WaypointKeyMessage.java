/*
 * Carries a waypoint key press from client to server. The payload holds only the waypoint number.
 * The server queues pressAction for the sending player, which runs Coord1tpProcedure for 1 or
 * Coord2tpProcedure for 2. The message type is added to the mod's network during common setup.
 */
package net.lanvirel.network;

import net.lanvirel.LanvirelMod;
import net.lanvirel.procedures.Coord1tpProcedure;
import net.lanvirel.procedures.Coord2tpProcedure;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A waypoint key was pressed: the client ran the waypoint's teleport for its player, the server runs it for the sender. */
@EventBusSubscriber(modid = "lanvirel", bus = EventBusSubscriber.Bus.MOD)
public record WaypointKeyMessage(int waypoint) implements CustomPacketPayload {
	/**
	 * Client and server look the payload up by this id, so both sides must register the same one.
	 */
	public static final Type<WaypointKeyMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lanvirel", "waypoint_key"));
	/** The wire format is the waypoint number (1 or 2) as a VarInt. */
	public static final StreamCodec<RegistryFriendlyByteBuf, WaypointKeyMessage> CODEC = StreamCodec.of(
			(buffer, message) -> buffer.writeVarInt(message.waypoint),
			buffer -> new WaypointKeyMessage(buffer.readVarInt()));

	@Override
	public Type<WaypointKeyMessage> type() {
		return TYPE;
	}

	public static void handle(WaypointKeyMessage message, IPayloadContext context) {
		// Only serverbound messages are run, on the main thread, for the sending player from the
		// context.
		if (context.flow() == PacketFlow.SERVERBOUND)
			context.enqueueWork(() -> pressAction(context.player(), message.waypoint));
	}

	/** Runs the teleport of the pressed waypoint for the player. */
	public static void pressAction(Player player, int waypoint) {
		// Any number other than 1 or 2 matches neither branch, so an unexpected value from the
		// wire does nothing.
		if (waypoint == 1)
			Coord1tpProcedure.execute(player);
		else if (waypoint == 2)
			Coord2tpProcedure.execute(player);
	}

	@SubscribeEvent
	public static void register(FMLCommonSetupEvent event) {
		// The lambda defers to handle, so the flow check applies to every received message.
		LanvirelMod.addNetworkMessage(TYPE, CODEC, (message, context) -> handle(message, context));
	}
}
