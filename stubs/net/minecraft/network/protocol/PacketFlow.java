// Stand-in for the host class net.minecraft.network.protocol.PacketFlow: declares only what the mod uses.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;
}
