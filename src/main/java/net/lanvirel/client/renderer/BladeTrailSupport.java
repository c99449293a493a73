/*
 * Builds hand-item blade trails in three steps per frame. begin names the stack and context being
 * drawn, wants picks the bones to trail, and capture adds their points to a Trail, which draw
 * turns into quads. The last begin is shared static state, so any other stack or context is
 * refused. A point's time is game time plus partial tick; it orders the points and sets their
 * fade.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;

/**
 * Blade trails of the GeckoLib items: while a stack is drawn in a hand, the pivot of each blade
 * bone is captured once per frame, and the points of the last few ticks are drawn as a ribbon
 * that fades towards its oldest end. Trails are kept per stack, display context and bone.
 */
public final class BladeTrailSupport {
	private BladeTrailSupport() {
	}

	/** Points older than this many ticks are dropped. */
	private static final double TRAIL_TICKS = 4.0D;
	private static final int MAX_POINTS = 16;
	/** Half the ribbon's height, in blocks. */
	private static final float HALF_WIDTH = 0.05F;

	private record Point(float x, float y, float z, double time) {
	}

	/** One bone's trail in one context: its points, oldest first. */
	public static final class Trail {
		private final Deque<Point> points = new ArrayDeque<>();
	}

	/**
	 * Weak keys drop a stack's trails once the stack is collected; the inner keys are
	 * "context/bone".
	 */
	private static final Map<ItemStack, Map<String, Trail>> TRAILS = new WeakHashMap<>();
	private static ItemStack drawing;
	private static String drawingContext;

	/** Starts drawing the stack in the context: only this stack and context capture until the next begin. */
	public static void begin(ItemStack stack, String contextName) {
		drawing = stack;
		drawingContext = contextName;
	}

	/** True for the blade bones (named with "blade" or "trail") of the stack being drawn, in a hand. */
	public static boolean wants(ItemStack stack, String context, String boneName) {
		if (stack != drawing || !context.equals(drawingContext))
			return false;
		// Only contexts whose names start with FIRST_PERSON or THIRD_PERSON trail; every other
		// context is refused.
		if (!context.startsWith("FIRST_PERSON") && !context.startsWith("THIRD_PERSON"))
			return false;
		String name = boneName.toLowerCase(Locale.ROOT);
		return name.contains("blade") || name.contains("trail");
	}

	/** Adds a point at the client's game time plus the partial tick and drops the expired ones. */
	public static Trail capture(ItemStack stack, String context, String boneName, float x, float y, float z,
			float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		// E.g. game time 100 with partial tick 0.25 gives 100.25; with no level the time is just
		// the partial tick.
		double time = (mc.level == null ? 0L : mc.level.getGameTime()) + partialTick;
		Trail trail = TRAILS.computeIfAbsent(stack, s -> new HashMap<>()).computeIfAbsent(context + "/" + boneName, k -> new Trail());
		// A re-render of the same frame replaces its point instead of adding a second one.
		if (!trail.points.isEmpty() && trail.points.peekLast().time() == time)
			trail.points.pollLast();
		trail.points.addLast(new Point(x, y, z, time));
		// Drops the oldest point while there are more than 16, while it is over 4 ticks old (e.g.
		// 96.0 against 100.25), or while it lies ahead of now after time went back. The point just
		// added always survives, so the deque never empties here.
		while (trail.points.size() > MAX_POINTS || time - trail.points.peekFirst().time() > TRAIL_TICKS
				|| trail.points.peekFirst().time() > time)
			trail.points.pollFirst();
		return trail;
	}

	/** A vertical ribbon through the points, opaque at the newest point and clear at the oldest age. */
	public static void draw(Trail trail, MultiBufferSource buffers) {
		if (trail.points.size() < 2)
			return;
		VertexConsumer vertices = buffers.getBuffer(RenderType.lightning());
		List<Point> points = new ArrayList<>(trail.points);
		// Ages are measured from the newest point, not from the current time.
		double now = trail.points.peekLast().time();
		for (int i = 0; i + 1 < points.size(); i++) {
			Point a = points.get(i), b = points.get(i + 1);
			float alphaA = alpha(now, a), alphaB = alpha(now, b);
			// Four vertices per segment make a quad reaching HALF_WIDTH above and below both
			// points.
			vertices.addVertex(a.x(), a.y() - HALF_WIDTH, a.z()).setColor(1F, 1F, 1F, alphaA);
			vertices.addVertex(b.x(), b.y() - HALF_WIDTH, b.z()).setColor(1F, 1F, 1F, alphaB);
			vertices.addVertex(b.x(), b.y() + HALF_WIDTH, b.z()).setColor(1F, 1F, 1F, alphaB);
			vertices.addVertex(a.x(), a.y() + HALF_WIDTH, a.z()).setColor(1F, 1F, 1F, alphaA);
		}
	}

	private static float alpha(double now, Point point) {
		// Age 0 gives alpha 1, age 2 gives 0.5 and age 4 gives 0; capture keeps every age within
		// 4.
		return (float) (1.0D - (now - point.time()) / TRAIL_TICKS);
	}
}
