/*
 * Sends a mount's entity id and a rider height from client to server. The codec writes the id as a
 * VarInt followed by the float height, and reads them back in that order. During common setup,
 * register adds the message to the mod's network. On receipt, handle forwards the sending player,
 * the id and the height to RiderSeatSync on the main thread, but only for serverbound packets.
 */
package net.lanvirel.network;

import net.lanvirel.LanvirelMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "lanvirel", bus = EventBusSubscriber.Bus.MOD)
public record RiderSeatMessage(int mountId, float height) implements CustomPacketPayload {
	public static final Type<RiderSeatMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lanvirel", "ultimate_rider_height"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RiderSeatMessage> CODEC = StreamCodec.of(
			(buffer, message) -> {
				// The writer order must match the reader below: VarInt id first, then the float
				// height; swapping either side misreads both values.
				buffer.writeVarInt(message.mountId);
				buffer.writeFloat(message.height);
			},
			buffer -> new RiderSeatMessage(buffer.readVarInt(), buffer.readFloat()));

	@Override
	public Type<RiderSeatMessage> type() {
		return TYPE;
	}

	public static void handle(RiderSeatMessage message, IPayloadContext context) {
		// Clientbound copies are dropped, so RiderSeatSync only runs with context.player() as the
		// sending player on the receiving side.
		if (context.flow() == PacketFlow.SERVERBOUND)
			context.enqueueWork(() -> RiderSeatSync.apply(context.player(), message.mountId, message.height));
	}

	@SubscribeEvent
	public static void register(FMLCommonSetupEvent event) {
		LanvirelMod.addNetworkMessage(TYPE, CODEC, (message, context) -> handle(message, context));
	}
}
