// Stand-in for the host class net.neoforged.neoforge.network.PacketDistributor: declares only what the mod uses.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Both sides run in one process, so sending writes the payload through its codec into bytes and hands the
 * decoded copy to the handler registered for it, with the flow and player of the receiving side.
 */
public class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // The sender is the server's copy of the local player.
        Player sender = WorldCommands.serverPlayer();
        deliver(payload, PacketFlow.SERVERBOUND, sender);
        for (CustomPacketPayload more : payloads)
            deliver(more, PacketFlow.SERVERBOUND, sender);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player receiver = Minecraft.getInstance().player;
        // The only client in this process is the local player's: a payload for another player reaches no one.
        if (receiver == null || receiver.getId() != player.getId())
            return;
        deliver(payload, PacketFlow.CLIENTBOUND, receiver);
        for (CustomPacketPayload more : payloads)
            deliver(more, PacketFlow.CLIENTBOUND, receiver);
    }

    private static <T extends CustomPacketPayload> void deliver(T payload, PacketFlow flow, Player player) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.registration(type);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        // The handler runs before the send call returns, whereas NeoForge hands the payload to the
        // other side over its connection.
        registration.handler().handle(received, new Context(flow, player));
    }

    private record Context(PacketFlow flow, Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // The caller already runs on the main thread of its side.
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
