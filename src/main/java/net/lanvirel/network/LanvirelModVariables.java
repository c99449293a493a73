/*
 * Keeps one PlayerVariables object attached to each player and mirrors it to that player's client.
 * On the server, each player tick lowers track_warp_cooldown by one until it reaches zero and
 * marks the data dirty. Dirty data is then sent in a PlayerVariablesSyncMessage and the flag is
 * cleared, so at most one message goes to each player per tick. The client writes received values
 * onto its own player. The message type is registered during common setup, before any message can
 * be sent.
 */
package net.lanvirel.network;

import java.util.function.Supplier;

import net.lanvirel.LanvirelMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Variables kept on each player. The server counts the warp cooldown down once a tick, and whenever
 * the variables are marked dirty the next tick sends them to that player's client.
 */
public class LanvirelModVariables {
	public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, LanvirelMod.MODID);
	/**
	 * On first access each player gets a fresh PlayerVariables with every value zero. The
	 * attachment is built without a serializer, so none of these values is written to save data.
	 */
	public static final Supplier<AttachmentType<PlayerVariables>> PLAYER_VARIABLES = ATTACHMENT_TYPES.register("player_variables", () -> AttachmentType.builder(() -> new PlayerVariables()).build());

	@EventBusSubscriber(modid = "lanvirel", bus = EventBusSubscriber.Bus.MOD)
	public static class SetupEvents {
		@SubscribeEvent
		public static void register(FMLCommonSetupEvent event) {
			LanvirelMod.addNetworkMessage(PlayerVariablesSyncMessage.TYPE, PlayerVariablesSyncMessage.CODEC, PlayerVariablesSyncMessage::handle);
		}
	}

	@EventBusSubscriber(modid = "lanvirel")
	public static class EventBusVariableHandlers {
		@SubscribeEvent
		public static void onPlayerTick(EntityTickEvent.Pre event) {
			// Client-side ticks return here, so only the server counts down and sends. The client
			// copy changes only through sync messages.
			if (!(event.getEntity() instanceof Player player) || player.level().isClientSide())
				return;
			PlayerVariables vars = player.getData(PLAYER_VARIABLES);
			// One tick off the shared warp cooldown, down to zero.
			if (vars.track_warp_cooldown > 0) {
				// The clamp keeps a fractional value from going negative: 0.5 becomes max(0,
				// -0.5), which is 0.
				vars.track_warp_cooldown = Math.max(0, vars.track_warp_cooldown - 1);
				vars.markSyncDirty();
			}
			// sendToPlayer needs a ServerPlayer. A server-side player of any other class keeps its
			// dirty flag set.
			if (vars._syncDirty && player instanceof ServerPlayer serverPlayer) {
				PacketDistributor.sendToPlayer(serverPlayer, new PlayerVariablesSyncMessage(vars.track_warp_cooldown));
				vars._syncDirty = false;
			}
		}
	}

	public static class PlayerVariables {
		/**
		 * Package-private, so only this package reads and clears the flag. Other code raises it
		 * through markSyncDirty.
		 */
		boolean _syncDirty = false;
		/**
		 * Remaining warp cooldown in server ticks. A value of 40 reaches zero after 40 ticks of
		 * the handler above.
		 */
		public double track_warp_cooldown = 0;

		/**
		 * Server code that changes a field must call this. Otherwise the client keeps its old
		 * value until the next countdown step sends one.
		 */
		public void markSyncDirty() {
			_syncDirty = true;
		}
	}

	public record PlayerVariablesSyncMessage(double track_warp_cooldown) implements CustomPacketPayload {
		public static final Type<PlayerVariablesSyncMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(LanvirelMod.MODID, "player_variables_sync"));
		/**
		 * The wire format is the cooldown alone, as an 8-byte double. Any new field has to be
		 * written and read here in the same order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, PlayerVariablesSyncMessage> CODEC = StreamCodec.of(
				(buffer, message) -> buffer.writeDouble(message.track_warp_cooldown),
				buffer -> new PlayerVariablesSyncMessage(buffer.readDouble()));

		@Override
		public Type<PlayerVariablesSyncMessage> type() {
			return TYPE;
		}

		/** Only clientbound copies are applied, to the receiving client's own player. */
		public static void handle(PlayerVariablesSyncMessage message, IPayloadContext context) {
			// enqueueWork moves the write onto the main thread, where the player's data is read
			// and written everywhere else.
			if (context.flow() == PacketFlow.CLIENTBOUND)
				context.enqueueWork(() -> context.player().getData(PLAYER_VARIABLES).track_warp_cooldown = message.track_warp_cooldown);
		}
	}
}
