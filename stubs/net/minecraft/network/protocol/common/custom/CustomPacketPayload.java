// Stand-in for the host class net.minecraft.network.protocol.common.custom.CustomPacketPayload: declares only what the mod uses.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    CustomPacketPayload.Type<? extends CustomPacketPayload> type();
    public record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
