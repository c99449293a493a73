/*
 * Renders summoned entities into in-memory vertex buffers and checks the vertex positions each
 * render type receives. start() first writes a resource pack into a temporary folder and adds it:
 * one-cube geometry for two entity models, plus a glow texture. draw() keeps one builder per
 * render type and reduces each built buffer to x, y, z per vertex, keyed by texture path; body()
 * then takes the first non-glow entry. One test checks that a PreviewScale tag scales the body
 * exactly once and that the glow pass lies on it. The other checks that a death time tips the
 * larva over but leaves the moth as it was.
 */
package net.lanvirel.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GeckoLib draw order the renderers rely on, on one-cube models from a test pack. */
class GeoDrawingTest {
	/**
	 * Relative to assets/lanvirel, this is where start() writes the glow image, and it is the key
	 * draw() files the glow pass under; body() skips exactly this key.
	 */
	private static final String GLOW = "textures/entities/horrormothglow.png";

	@TempDir
	static Path pack;

	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		Path geo = Files.createDirectories(pack.resolve("assets/lanvirel/geo/entity"));
		// One bone holding one 4×4×4 cube: six faces of four vertices give 24 vertices per render
		// type, the count the preview test asserts.
		String model = """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":16,"texture_height":16},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-2,0,-2],"size":[4,4,4],"uv":[0,0]}]}]}]}""";
		Files.writeString(geo.resolve("spiderlarvae.geo.json"), model);
		// Both files hold the same geometry, so the larva and moth tests can differ only through
		// what their renderers do.
		Files.writeString(geo.resolve("spidermothdweller.geo.json"), model);
		BufferedImage glow = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		glow.setRGB(0, 0, 16, 16, new int[256], 0, 0);
		// Only the 16 diagonal pixels are opaque white; the other 240 stay fully transparent.
		for (int i = 0; i < 16; i++)
			glow.setRGB(i, i, 0xFFFFFFFF);
		ImageIO.write(glow, "png", Files.createDirectories(pack.resolve("assets/lanvirel/textures/entities")).resolve("horrormothglow.png").toFile());
		// Added only after every file is written, so the pack is complete when it is registered.
		RenderCommands.addResourcePack(pack);
	}

	/** Vertex positions (x, y, z) written per texture path in one frame; each buffer keeps 12 floats a vertex. */
	private static Map<String, float[]> draw(Entity entity) {
		// Insertion order is the order in which the renderer first asked for each type; body()
		// depends on it to pick the first non-glow type.
		Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
		// Yaw 0, partial tick 1 and an identity pose stack. The buffer source makes one builder
		// for a render type on its first request and returns that same builder afterwards, so
		// repeated requests for a type append to one buffer.
		Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity).render(entity, 0, 1, new PoseStack(),
				type -> builders.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), t.format())), LightTexture.FULL_BRIGHT);
		Map<String, float[]> positions = new LinkedHashMap<>();
		builders.forEach((type, builder) -> {
			// build() gives null for a type that was requested but got no vertex; that type then
			// maps to an empty array.
			MeshData mesh = builder.build();
			float[] data = mesh == null ? new float[0] : mesh.vertices();
			// Keeps the first three of each vertex's 12 floats: 24 vertices are 288 floats, giving
			// 72 position floats.
			float[] xyz = new float[data.length / 12 * 3];
			for (int v = 0; v < xyz.length / 3; v++)
				System.arraycopy(data, v * 12, xyz, v * 3, 3);
			// Keyed by texture path alone, so two render types sharing a texture would leave only
			// the later one's positions.
			positions.put(type.texture().getPath(), xyz);
		});
		return positions;
	}

	private static float[] body(Map<String, float[]> drawn) {
		// Fails through orElseThrow when the renderer drew nothing but the glow pass.
		return drawn.entrySet().stream().filter(e -> !e.getKey().equals(GLOW)).findFirst().orElseThrow().getValue();
	}

	@Test
	void previewScaleAppliesOnceSoTheGlowPassLiesOnTheBody() {
		Map<String, float[]> plain = draw(WorldCommands.summon(List.of("spider_moth", "0", "0", "0")));
		Map<String, float[]> preview = draw(WorldCommands.summon(List.of("spider_moth", "0", "0", "0", "{PreviewScale:2.0f}")));
		// 72 floats divided by 3 is 24 vertices, which means exactly the one cube was drawn.
		assertEquals(24, body(preview).length / 3);
		// The glow positions must match the body's element for element, so the glow pass must use
		// the same transform.
		assertArrayEquals(body(preview), preview.get(GLOW), 1e-5f);
		// Each preview coordinate must be exactly twice the plain one; a scale applied twice would
		// give four times.
		for (int i = 0; i < body(plain).length; i++)
			assertEquals(2 * body(plain)[i], body(preview)[i], 1e-4f);
	}

	@Test
	void aDyingLarvaTipsOverWhileTheMothStaysUpright() {
		for (String type : List.of("spider_larvae", "spider_moth")) {
			// Both entity types must be living entities, because deathTime is set on them below.
			LivingEntity entity = (LivingEntity) WorldCommands.summon(List.of(type, "0", "0", "0"));
			float[] alive = body(draw(entity));
			// Same entity, same frame setup; only the death time changes between the two draws.
			entity.deathTime = 20;
			float[] dying = body(draw(entity));
			if (type.equals("spider_moth"))
				assertArrayEquals(alive, dying, 1e-5f);
			else
				assertFalse(java.util.Arrays.equals(alive, dying), "the larva keeps the default death rotation");
		}
	}
}
