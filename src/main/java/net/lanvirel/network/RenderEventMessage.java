/*
 * Carries RenderEventData from server to client. The codec hands encoding to the data's own write
 * and read. During common setup, register adds the type, codec and handler to the mod's network
 * messages. On receipt, handle passes the data to ClientRenderEvents on the main thread, ignoring
 * anything that did not arrive clientbound.
 */
package net.lanvirel.network;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.renderer.ClientRenderEvents;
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
public record RenderEventMessage(RenderEventData data) implements CustomPacketPayload {
	public static final Type<RenderEventMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lanvirel", "gr_render_event"));
	/**
	 * This codec adds no framing of its own, so RenderEventData's write and read must consume
	 * exactly the same fields in the same order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RenderEventMessage> CODEC = StreamCodec.of((buffer, message) -> message.data.write(buffer),
			buffer -> new RenderEventMessage(RenderEventData.read(buffer)));

	@Override
	public Type<RenderEventMessage> type() {
		return TYPE;
	}

	public static void handle(RenderEventMessage message, IPayloadContext context) {
		if (context.flow() == PacketFlow.CLIENTBOUND)
			context.enqueueWork(() -> ClientRenderEvents.accept(message.data));
	}

	@SubscribeEvent
	public static void register(FMLCommonSetupEvent event) {
		LanvirelMod.addNetworkMessage(TYPE, CODEC, (message, context) -> handle(message, context));
	}
}
