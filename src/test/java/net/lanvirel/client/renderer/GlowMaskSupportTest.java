package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/** Glow masks and saturated textures, both read from a resource pack's pixels. */
class GlowMaskSupportTest {
	@TempDir
	static Path pack;

	@BeforeAll
	static void writePack() throws Exception {
		Path folder = Files.createDirectories(pack.resolve("assets/lanvirel/textures/test"));
		// Left texel opaque, right texel fully transparent.
		BufferedImage mask = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		mask.setRGB(0, 0, 0xFF00FF00);
		ImageIO.write(mask, "png", folder.resolve("mask.png").toFile());
		BufferedImage red = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		red.setRGB(0, 0, 0x80FF0000);
		ImageIO.write(red, "png", folder.resolve("red.png").toFile());
		Minecraft.getInstance().getResourceManager().addPack(pack);
	}

	private static GeoCube cube(float u0, float u1) {
		GeoVertex[] vertices = {new GeoVertex(new Vector3f(), u0, 0), new GeoVertex(new Vector3f(), u1, 0), new GeoVertex(new Vector3f(), u1, 1), new GeoVertex(new Vector3f(), u0, 1)};
		return new GeoCube(new GeoQuad[]{new GeoQuad(vertices, new Vector3f(0, 1, 0), Direction.UP)}, Vec3.ZERO, Vec3.ZERO, new Vec3(1, 1, 1), 0, false);
	}

	@Test
	void cubeIsVisibleWhereTheMaskHasAlpha() {
		ResourceLocation mask = ResourceLocation.parse("lanvirel:textures/test/mask.png");
		assertTrue(GlowMaskSupport.visible(cube(0, 0.5f), mask));
		assertFalse(GlowMaskSupport.visible(cube(0.5f, 1), mask));
		// A face thinner than a texel still samples the texel it lies in.
		assertTrue(GlowMaskSupport.visible(cube(0.25f, 0.25f), mask));
		// A mask that cannot be read hides nothing.
		assertTrue(GlowMaskSupport.visible(cube(0.5f, 1), ResourceLocation.parse("lanvirel:textures/test/missing.png")));
	}

	@Test
	void saturationMakesADerivedTexture() {
		ResourceLocation red = ResourceLocation.parse("lanvirel:textures/test/red.png");
		assertSame(red, SaturatedTextures.apply(red, 1.0));
		ResourceLocation grey = SaturatedTextures.apply(red, 0);
		assertNotEquals(red, grey);
		assertSame(grey, SaturatedTextures.apply(red, 0.001));
		// Luma of pure red is 0.299 * 255 = 76; alpha is kept. Pixels are ABGR.
		assertEquals(0x804C4C4C, Minecraft.getInstance().getTextureManager().getPixels(grey).getPixelRGBA(0, 0));
		ResourceLocation missing = ResourceLocation.parse("lanvirel:textures/test/missing.png");
		assertSame(missing, SaturatedTextures.apply(missing, 0.5));
	}
}
