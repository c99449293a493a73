/*
 * Client-only hooks on the game bus. They pass two timing points to RiderBoneAttachment: the start
 * of every rendered frame and the end of every client tick.
 */
package net.lanvirel.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Runs the rider seat each frame and tick: the per-frame seat samples are cleared at the start of
 * every frame, and the local rider's seat height is reported at the end of every client tick.
 */
@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class RiderSeatEvents {
	/**
	 * Holds only static subscribers, so it is never instantiated.
	 */
	private RiderSeatEvents() {
	}

	@SubscribeEvent
	public static void onFrameStart(RenderFrameEvent.Pre event) {
		RiderBoneAttachment.beginFrame();
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		RiderBoneAttachment.tickSeat();
	}
}
