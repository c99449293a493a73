/*
 * Answers, per cube and mask texture, whether a glow pass should draw the cube. A mask is read
 * once into an alpha-coverage grid and cached by location. The answer for each cube and mask pair
 * is cached too, so the UV scan runs once per pair. A mask that fails to read is cached as
 * UNREADABLE, which makes every cube visible under it.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Decides which cubes a glow pass draws: a cube is visible under a mask texture when any texel its
 * faces map onto has a non-zero alpha. Masks that cannot be read hide nothing.
 */
public final class GlowMaskSupport {
	private GlowMaskSupport() {
	}

	/** Alpha coverage of a mask texture. */
	private record Mask(int width, int height, boolean[] opaque) {
		/**
		 * Half-open box, x0 ≤ x < x1 and y0 ≤ y < y1, over a row-major grid.
		 */
		boolean any(int x0, int y0, int x1, int y1) {
			for (int y = y0; y < y1; y++)
				for (int x = x0; x < x1; x++)
					if (opaque[y * width + x])
						return true;
			return false;
		}
	}

	/**
	 * Sentinel, compared by identity in visible.
	 */
	private static final Mask UNREADABLE = new Mask(0, 0, new boolean[0]);
	private static final ConcurrentMap<ResourceLocation, Mask> MASKS = new ConcurrentHashMap<>();
	/** Per cube, the answer for each mask; weak keys let unloaded models go. */
	private static final ConcurrentMap<GeoCube, Map<ResourceLocation, Boolean>> RESULTS = new MapMaker().weakKeys().makeMap();

	/** Whether any face of the cube shows a texel of the mask that is not fully transparent. */
	public static boolean visible(GeoCube cube, ResourceLocation maskTexture) {
		// Missing input hides nothing.
		if (cube == null || maskTexture == null)
			return true;
		return RESULTS.computeIfAbsent(cube, key -> new ConcurrentHashMap<>()).computeIfAbsent(maskTexture, texture -> {
			Mask mask = MASKS.computeIfAbsent(texture, GlowMaskSupport::read);
			return mask == UNREADABLE || covers(cube, mask);
		});
	}

	private static boolean covers(GeoCube cube, Mask mask) {
		// A cube without quads has no texels to show and is hidden.
		if (cube.quads() == null)
			return false;
		for (GeoQuad quad : cube.quads()) {
			if (quad == null || quad.vertices() == null || quad.vertices().length == 0)
				continue;
			// The face covers the box of its UVs, which are fractions of the texture size.
			float minU = Float.POSITIVE_INFINITY, minV = Float.POSITIVE_INFINITY, maxU = Float.NEGATIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
			for (GeoVertex vertex : quad.vertices()) {
				minU = Math.min(minU, vertex.texU());
				maxU = Math.max(maxU, vertex.texU());
				minV = Math.min(minV, vertex.texV());
				maxV = Math.max(maxV, vertex.texV());
			}
			if (!Float.isFinite(minU) || !Float.isFinite(maxU) || !Float.isFinite(minV) || !Float.isFinite(maxV))
				continue;
			// The small bias keeps a UV that lands just under a texel edge through float error in
			// the right texel. E.g. width 64 with minU 0.25 gives 16, and maxU 0.3125 gives 20, so
			// columns 16 to 19 are scanned.
			int x0 = clamp((int) Math.floor(minU * mask.width() + 1e-4), mask.width() - 1);
			int y0 = clamp((int) Math.floor(minV * mask.height() + 1e-4), mask.height() - 1);
			// A face narrower than one texel still samples the texel it sits in.
			int x1 = Math.max(x0 + 1, clamp((int) Math.ceil(maxU * mask.width() - 1e-4), mask.width()));
			// Same rule for rows: minV = maxV = 0.5 on height 64 gives y0 32 and y1 33.
			int y1 = Math.max(y0 + 1, clamp((int) Math.ceil(maxV * mask.height() - 1e-4), mask.height()));
			if (mask.any(x0, y0, x1, y1))
				return true;
		}
		return false;
	}

	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(max, value));
	}

	private static Mask read(ResourceLocation texture) {
		try {
			Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(texture);
			if (resource.isEmpty())
				return UNREADABLE;
			try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
				int w = image.getWidth(), h = image.getHeight();
				if (w <= 0 || h <= 0)
					return UNREADABLE;
				boolean[] opaque = new boolean[w * h];
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
						opaque[y * w + x] = (image.getPixelRGBA(x, y) >>> 24) != 0;
				return new Mask(w, h, opaque);
			}
		} catch (Exception e) {
			return UNREADABLE;
		}
	}
}
