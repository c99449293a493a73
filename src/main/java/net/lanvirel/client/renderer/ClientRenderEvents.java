/*
 * Copies one server render event into two pieces of shared client render state.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.network.RenderEventData;

/**
 * Applies render events sent by the server. Only the client runs it, from the clientbound handler of
 * RenderEventMessage on the main thread.
 */
public final class ClientRenderEvents {
	private ClientRenderEvents() {
	}

	public static void accept(RenderEventData data) {
		GeckoRendererEffects.set(data.screenEffect());
		// Stays in effect for every tinted renderer until the next event.
		EntityTint.draw = data.drawTint();
	}
}
