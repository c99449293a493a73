/*
 * Builds and caches colour-saturated copies of textures. apply rounds the factor to a step and
 * looks the (texture, step) pair up in a concurrent map; on a miss, build reads the source image
 * through the client's resource manager, rewrites every pixel with saturate and registers the copy
 * with the texture manager under a new id in the lanvirel namespace. A source that cannot be read
 * or converted caches its own id for that step, so the work is not retried.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Textures with their colour saturation changed. Each (texture, saturation) pair is built once
 * from the source pixels and registered as a dynamic texture under a derived id.
 */
public final class SaturatedTextures {
	private SaturatedTextures() {
	}

	/** Saturation is kept to hundredths, so nearby values share one texture. */
	private static final int STEPS = 100;
	/** Derived id per source and step; the source itself where it cannot be read. */
	private static final Map<String, ResourceLocation> DERIVED = new ConcurrentHashMap<>();

	/**
	 * The texture with its saturation scaled: 0 is grey, 1 leaves it unchanged (and returns the
	 * same id), 2 doubles the colour's distance from grey. A non-finite saturation or a texture
	 * that cannot be read gives the texture unchanged.
	 */
	public static ResourceLocation apply(ResourceLocation texture, double saturation) {
		if (texture == null || !Double.isFinite(saturation))
			return texture;
		// Negative factors clamp to 0 before rounding: 0.734 gives step 73, -0.5 gives 0, and
		// 1.004 rounds to 100 and returns the source id unchanged.
		int step = (int) Math.round(Math.max(0, saturation * STEPS));
		if (step == STEPS)
			return texture;
		// The key is the texture's string form plus "#" and the step; computeIfAbsent on a
		// ConcurrentHashMap runs build at most once per key.
		return DERIVED.computeIfAbsent(texture + "#" + step, key -> build(texture, step));
	}

	private static ResourceLocation build(ResourceLocation texture, int step) {
		try {
			Minecraft minecraft = Minecraft.getInstance();
			Optional<Resource> resource = minecraft.getResourceManager().getResource(texture);
			if (resource.isEmpty())
				return texture;
			NativeImage image;
			try (InputStream in = resource.get().open()) {
				image = NativeImage.read(in);
			}
			// Recovers the rounded factor from the step, e.g. step 73 gives 0.73f.
			float saturation = step / (float) STEPS;
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					image.setPixelRGBA(x, y, saturate(image.getPixelRGBA(x, y), saturation));
			// Drops a trailing ".png" so the step goes before the extension:
			// minecraft:textures/a.png at step 50 becomes
			// lanvirel:saturated/minecraft/textures/a_50.png.
			String path = texture.getPath().endsWith(".png") ? texture.getPath().substring(0, texture.getPath().length() - 4) : texture.getPath();
			ResourceLocation id = ResourceLocation.fromNamespaceAndPath("lanvirel", String.format(Locale.ROOT, "saturated/%s/%s_%d.png", texture.getNamespace(), path, step));
			minecraft.getTextureManager().register(id, new DynamicTexture(image));
			return id;
		} catch (Exception e) {
			return texture;
		}
	}

	/** Moves an ABGR pixel's colour from its luma by the saturation factor; alpha is kept. */
	static int saturate(int abgr, float saturation) {
		// Red is the low byte and blue bits 16 to 23, matching the ABGR layout; green sits in the
		// middle either way.
		int r = abgr & 255, g = abgr >> 8 & 255, b = abgr >> 16 & 255;
		// The BT.601 luma weights, so the grey level follows perceived brightness rather than a
		// plain average.
		float luma = 0.299f * r + 0.587f * g + 0.114f * b;
		return abgr & 0xFF000000 | channel(luma, b, saturation) << 16 | channel(luma, g, saturation) << 8 | channel(luma, r, saturation);
	}

	private static int channel(float luma, int value, float saturation) {
		// Moves the channel away from or toward luma and clamps to 0..255: luma 100 and value 150
		// give 200 at factor 2 and 100 at factor 0.
		return Math.max(0, Math.min(255, Math.round(luma + (value - luma) * saturation)));
	}
}
