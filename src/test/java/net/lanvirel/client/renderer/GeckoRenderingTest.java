/*
 * Renders a spider larva from a temporary pack and checks the glow pass, the bone frames shaped by
 * GeckoRendererSources requests and BonePoseSupport overrides, and the bounds that the scale
 * procedure sets. The larva and its renderer are created once in setup and shared by all tests.
 * Tests that change the larva's requested bones or poses therefore undo them in finally blocks.
 */
package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.lanvirel.entity.SpiderLarvaeEntity;
import net.lanvirel.procedures.RandomSpiderSizeProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The support classes as the renderers and models use them, on a larva drawn from a test pack. */
class GeckoRenderingTest {
	@TempDir
	static Path pack;
	static SpiderLarvaeEntity larva;
	static SpiderLarvaeRenderer renderer;

	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		Path assets = pack.resolve("assets/lanvirel");
		Files.createDirectories(assets.resolve("geo/entity"));
		// Body at uv 0,0 (box 20x9 texels), head at uv 0,10; the hitbox and name tag are hidden.
		Files.writeString(assets.resolve("geo/entity/spiderlarvae.geo.json"), """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":32,"texture_height":32},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-2,0,-3],"size":[4,3,6],"uv":[0,0]}]},
				{"name":"head","parent":"body","pivot":[0,2,-3],"cubes":[{"origin":[-1,1,-5],"size":[2,2,2],"uv":[0,10]}]},
				{"name":"hitbox","pivot":[0,0,0],"cubes":[{"origin":[-3,0,-3],"size":[6,6,6],"uv":[0,0]}]}]}]}""");
		// A single 16-px cube spans one block, so at any scale its bounds equal the scale factor.
		Files.writeString(assets.resolve("geo/entity/spiderreaper.geo.json"), """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.r","texture_width":64,"texture_height":64},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-8,0,-8],"size":[16,16,16],"uv":[0,0]}]}]}]}""");
		Path textures = Files.createDirectories(assets.resolve("textures/entities"));
		// The body's 4 × 3 × 6 box unfolds to 2 × (4 + 6) = 20 texels wide and 3 + 6 = 9 high from
		// uv 0,0, the only area painted opaque; the head at uv 0,10 falls outside it.
		BufferedImage glow = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 20; x++)
				glow.setRGB(x, y, 0xFFFFFFFF);
		ImageIO.write(glow, "png", textures.resolve("spiderlarvaeglow.png").toFile());
		RenderCommands.addResourcePack(pack);
		Entity summoned = WorldCommands.summon(List.of("spider_larvae", "0", "0", "0"));
		larva = (SpiderLarvaeEntity) Minecraft.getInstance().level.getEntity(summoned.getId());
		renderer = (SpiderLarvaeRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(larva);
	}

	@Test
	void glowPassDrawsOnlyCubesTheMaskShows() {
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		// Counts are cleared so that only this render is tallied, and endBatch flushes the batch
		// before the counts are read.
		buffers.clearCounts();
		renderer.render(larva, 0, 1, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
		buffers.endBatch();
		Map<String, Integer> counts = buffers.counts().entrySet().stream().collect(Collectors.toMap(e -> e.getKey().texture().toString(), Map.Entry::getValue));
		// Body and head are drawn; the glow mask only covers the body's texels.
		assertEquals(48, counts.get("lanvirel:textures/entities/spiderlarvae.png"));
		assertEquals(24, counts.get("lanvirel:textures/entities/spiderlarvaeglow.png"));
		// The glow pass draws with the z-offset, no-cull cutout type.
		assertTrue(buffers.counts().containsKey(RenderType.entityCutoutNoCullZOffset(net.minecraft.resources.ResourceLocation.parse("lanvirel:textures/entities/spiderlarvaeglow.png"))));
	}

	@Test
	void requestedBonesAndPoseOverridesShapeTheFrames() {
		// Requesting only the head limits the frames to the model frame plus head.
		GeckoRendererSources.request(larva, Set.of("head"));
		try {
			Map<String, GeckoRendererBoneFrame> frames = renderer.geckoRendererBones(larva, 0);
			assertEquals(Set.of(GeckoRendererSources.MODEL_FRAME, "head"), frames.keySet());
			double y = frames.get("head").origin().y;
			// Sixteen pixels up is one block, times the larva's 1.4 scale.
			BonePoseSupport.set(larva, "head", new BonePoseSupport.Pose(Float.NaN, Float.NaN, Float.NaN, Float.NaN, 16, Float.NaN, Float.NaN, Float.NaN, Float.NaN));
			// 16 px / 16 × 1.4 = 1.4 blocks up.
			assertEquals(y + 1.4, renderer.geckoRendererBones(larva, 0).get("head").origin().y, 1e-4);
			BonePoseSupport.clear(larva);
			assertEquals(y, renderer.geckoRendererBones(larva, 0).get("head").origin().y, 1e-4);
		} finally {
			// A null request restores every bone, which the body check after the block confirms.
			GeckoRendererSources.request(larva, null);
			BonePoseSupport.clear(larva);
		}
		assertTrue(renderer.geckoRendererBones(larva, 0).containsKey("body"));
	}

	@Test
	void visualScaleProceduresSizeTheModel() {
		Entity summoned = WorldCommands.summon(List.of("enormous_spider_hallucination", "3", "0", "0"));
		Entity spider = Minecraft.getInstance().level.getEntity(summoned.getId());
		var spiderRenderer = (GeckoRendererBoundsSource) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(spider);
		// A one-block cube drawn at the procedure's scale, which stays the same for this entity.
		double[] bounds = spiderRenderer.geckoRendererDefaultBounds(spider);
		// Calling the procedure again must return the scale the renderer used, so a value that
		// changed between calls would fail here.
		assertEquals(RandomSpiderSizeProcedure.execute(spider), bounds[1], 1e-6);
		// The procedure's scales fall in the range 4 inclusive to 8 exclusive.
		assertTrue(bounds[1] >= 4 && bounds[1] < 8);
		assertArrayEquals(bounds, spiderRenderer.geckoRendererDefaultBounds(spider));
	}
}
