/*
 * Serializes the event as a UTF string followed by a 4-byte int. read must take the fields in the
 * same order that write puts them.
 */
package net.lanvirel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * What a server-triggered render event sets on the client: the screen post-effect by name ("" or
 * "none" for no effect) and the shared ARGB draw tint of the tinted renderers.
 */
public record RenderEventData(String screenEffect, int drawTint) {
	public void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(this.screenEffect);
		buffer.writeInt(this.drawTint);
	}

	public static RenderEventData read(RegistryFriendlyByteBuf buffer) {
		return new RenderEventData(buffer.readUtf(), buffer.readInt());
	}
}
