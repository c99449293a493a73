/*
 * Sets the mod up at load. The constructor hooks every deferred registry, plus the attribute and
 * payload listeners, onto the mod bus. Other classes queue network messages through
 * addNetworkMessage. When the payload registration event fires, registerNetworking registers every
 * queued message on one registrar, so a message queued after that event is never registered.
 */
package net.lanvirel;

import java.util.ArrayList;
import java.util.List;

import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The mod's entry point. The loader constructs it with the mod bus; it registers the mod's registries there
 * and registers the network messages the mod's classes hand it during common setup.
 */
@Mod(LanvirelMod.MODID)
public class LanvirelMod {
	public static final String MODID = "lanvirel";

	/**
	 * Filled by addNetworkMessage and read once, in order, by registerNetworking.
	 */
	private static final List<NetworkMessage<?>> MESSAGES = new ArrayList<>();

	public LanvirelMod(IEventBus modBus) {
		modBus.addListener(LanvirelMod::registerNetworking);
		LanvirelModEntities.REGISTRY.register(modBus);
		LanvirelModItems.REGISTRY.register(modBus);
		LanvirelModParticleTypes.REGISTRY.register(modBus);
		LanvirelModVariables.ATTACHMENT_TYPES.register(modBus);
		modBus.addListener(LanvirelModEntities::registerAttributes);
	}

	/**
	 * Keeps the type, codec and handler under one matching T, so register can call
	 * playBidirectional even though MESSAGES holds the entries with a wildcard.
	 */
	private record NetworkMessage<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		void register(PayloadRegistrar registrar) {
			registrar.playBidirectional(type, codec, handler);
		}
	}

	/**
	 * Keeps a message until payload registration. Each handler checks the flow itself, so every message is
	 * registered for both directions.
	 */
	public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		MESSAGES.add(new NetworkMessage<>(type, codec, handler));
	}

	private static void registerNetworking(RegisterPayloadHandlersEvent event) {
		// Every queued message shares the version string "1" on this registrar.
		PayloadRegistrar registrar = event.registrar("1");
		for (NetworkMessage<?> message : MESSAGES)
			message.register(registrar);
	}
}
