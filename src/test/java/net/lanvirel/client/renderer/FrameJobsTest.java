/*
 * Checks what the colossus and tormentor-summon renderers report about bone frames, bounds and
 * seats, and what colours the summon draws, using models written to a temporary pack. One colossus
 * renderer is fetched in setup and reused for every colossus. summon returns the client copy of a
 * server-side entity, and draw renders one frame into per-render-type builders and returns the raw
 * vertex floats. EntityTint.draw is static and shared by all draws, so it is reset after each
 * test; BonePoseSupport overrides are cleared in finally blocks for the same reason.
 */
package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.entity.TormentorSummonEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Terrain pitch, tint, bone frames, bounds and seats of a colossus and a tormentor from a test pack. */
class FrameJobsTest {
	/**
	 * NaN marks a Pose channel that is left unoverridden.
	 */
	private static final float NAN = Float.NaN;

	@TempDir
	static Path pack;
	static SpiderColossusRenderer colossusRenderer;

	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		Path assets = pack.resolve("assets/lanvirel");
		Files.createDirectories(assets.resolve("geo/entity"));
		Files.createDirectories(assets.resolve("animations/entity"));
		// Body with a head in front (-z) and a cubeless seat above; the idle lifts the head one pixel a tick.
		Files.writeString(assets.resolve("geo/entity/tarantula.geo.json"), """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.c","texture_width":32,"texture_height":32},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-4,0,-4],"size":[8,4,8],"uv":[0,0]}]},
				{"name":"head","parent":"body","pivot":[0,4,-8],"cubes":[{"origin":[-2,2,-12],"size":[4,4,4],"uv":[0,16]}]},
				{"name":"seat","parent":"body","pivot":[0,8,0]}]}]}""");
		Files.writeString(assets.resolve("animations/entity/tarantula.animation.json"), """
				{"animations":{"animation.tarantula.idle":{"loop":true,"animation_length":1,"bones":{"head":{"position":{"0":[0,0,0],"1":[0,20,0]}}}}}}""");
		// A single 4-px cube gives 6 faces of 4 vertices, the 24 that the tint test expects.
		Files.writeString(assets.resolve("geo/entity/tormentor.geo.json"), """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":16,"texture_height":16},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-2,0,-2],"size":[4,4,4],"uv":[0,0]}]}]}]}""");
		RenderCommands.addResourcePack(pack);
		Entity colossus = summon("spider_colossus", 0, 60, 0, "{}");
		// The cast needs a SpiderColossusEntity, and the renderer obtained here serves every
		// colossus summoned later.
		colossusRenderer = (SpiderColossusRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer((SpiderColossusEntity) colossus);
	}

	@AfterEach
	void resetDrawTint() {
		// A tint left at another value would change the vertex colour of every later draw.
		EntityTint.draw = 0xFFFFFFFF;
	}

	/** The client copy of a newly summoned entity. */
	private static Entity summon(String type, double x, double y, double z, String nbt) {
		Entity server = WorldCommands.summon(List.of(type, String.valueOf(x), String.valueOf(y), String.valueOf(z), nbt));
		return Minecraft.getInstance().level.getEntity(server.getId());
	}

	/** Vertices written per render type in one frame, 12 floats each (colour at 3, light at 7). */
	private static Map<RenderType, float[]> draw(Entity entity, int light) {
		Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
		// The partial tick is 0, and the light value given here is written with each vertex.
		Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity).render(entity, 0, 0, new PoseStack(),
				type -> builders.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), t.format())), light);
		Map<RenderType, float[]> drawn = new LinkedHashMap<>();
		builders.forEach((type, builder) -> {
			var mesh = builder.build();
			drawn.put(type, mesh == null ? new float[0] : mesh.vertices());
		});
		return drawn;
	}

	@Test
	void colossusPitchesUpASlopeAhead() {
		// Ground strips of 13 blocks at x 30 and x 40; only x 30 gets a second layer for z 1 to 6,
		// a step up ahead of the colossus.
		for (int z = -6; z <= 6; z++) {
			WorldCommands.run("setblock", List.of("30", "0", String.valueOf(z)));
			WorldCommands.run("setblock", List.of("40", "0", String.valueOf(z)));
			if (z > 0)
				WorldCommands.run("setblock", List.of("30", "1", String.valueOf(z)));
		}
		double[] headHeight = new double[2];
		for (int i = 0; i < 2; i++) {
			// i = 0 stands on the flat strip, i = 1 on the strip with the step.
			Entity colossus = summon("spider_colossus", i == 0 ? 40.5 : 30.5, 1, 0.5, "{}");
			// The server finds it standing on the ground (its first fall) and tells its client copy.
			WorldCommands.tick(2);
			// Head height is taken relative to the entity's y, so only a tilt of the body changes
			// it.
			headHeight[i] = colossusRenderer.geckoRendererBones(colossus, 0).get("head").origin().y - colossus.getY();
		}
		// Facing +z, the head is in front; the rising ground tilts it up.
		assertTrue(headHeight[1] > headHeight[0] + 0.3, headHeight[0] + " -> " + headHeight[1]);
	}

	@Test
	void tintWithAlphaDrawsATranslucentTintedBody() {
		// -2130771968 is 0x80FF0000 as a signed int: alpha 0x80 over pure red.
		Entity tinted = summon("tormentor_summon", 50, 60, 0, "{Tint:-2130771968}");
		var renderer = (TormentorSummonRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer((TormentorSummonEntity) tinted);
		var texture = renderer.getTextureLocation((TormentorSummonEntity) tinted);
		float[] body = draw(tinted, 0).get(RenderType.entityTranslucent(texture));
		assertEquals(24, body.length / 12);
		// Float 3 holds the packed colour bits, which equal the Tint tag while the draw tint is
		// opaque white.
		assertEquals(0x80FF0000, Float.floatToRawIntBits(body[3]));
		// The draw tint multiplies in; an opaque result keeps the cutout type and the plain colour.
		EntityTint.draw = 0xFF808080;
		// Worked through, channel by channel against 0xFF808080: alpha 0x80 × 0xFF / 255 = 0x80
		// and red 0xFF × 0x80 / 255 = 0x80, giving 0x80800000.
		assertEquals(0x80800000, Float.floatToRawIntBits(draw(tinted, 0).get(RenderType.entityTranslucent(texture))[3]));
		EntityTint.draw = 0xFFFFFFFF;
		float[] plain = draw(summon("tormentor_summon", 50, 60, 0, "{}"), 0).get(RenderType.entityCutoutNoCull(texture));
		// -1 is 0xFFFFFFFF, opaque white: without a tint the body keeps the cutout type and an
		// untinted colour.
		assertEquals(-1, Float.floatToRawIntBits(plain[3]));
	}

	@Test
	void boneFramesFollowTheAnimation() {
		Entity colossus = summon("spider_colossus", 60, 60, 0, "{}");
		// Frames are keyed by bone name and hold world-space origins; 0.5 / 16 × 6 = 0.1875 blocks
		// is the expected lift at the half tick.
		double start = colossusRenderer.geckoRendererBones(colossus, 0).get("head").origin().y;
		// Half a tick into the idle the head is half a pixel up, times the colossus scale 6.
		assertEquals(start + 0.5 / 16 * 6, colossusRenderer.geckoRendererBones(colossus, 0.5f).get("head").origin().y, 1e-4);
		// The colossus renderer returns no frames at all for a tormentor summon.
		assertEquals(Map.of(), colossusRenderer.geckoRendererBones(summon("tormentor_summon", 60, 60, 0, "{}"), 0));
		// A half-size preview draws its head at half the offset from its feet, and reports it there.
		Vec3 head = colossusRenderer.geckoRendererBones(colossus, 0).get("head").origin().subtract(new Vec3(60, 60, 0));
		Entity half = summon("spider_colossus", 60, 60, 8, "{PreviewScale:0.5}");
		// The half-size head's offset from its own feet must equal half the full-size offset,
		// within 1e-8 in squared length.
		assertEquals(0, colossusRenderer.geckoRendererBones(half, 0).get("head").origin().subtract(new Vec3(60, 60, 8)).subtract(head.scale(0.5)).lengthSqr(), 1e-8);
	}

	@Test
	void boundsStayTheRestPoseWhateverTheBonesDo() {
		Entity colossus = summon("spider_colossus", 70, 60, 0, "{}");
		// The head is posed out of place before the model's bounds are first taken.
		BonePoseSupport.set(colossus, "head", new BonePoseSupport.Pose(NAN, NAN, NAN, NAN, 40, NAN, 3, 3, 3));
		try {
			// Extents: 8 / 16 × 6 = 3, 6 / 16 × 6 = 2.25 (body 0 to 4 px, head 2 to 6 px) and 16 /
			// 16 × 6 = 6 (z from -12 to 4 px).
			colossusRenderer.geckoRendererBones(colossus, 0);
			// 8 x 6 x 16 pixels (body plus head) at scale 6.
			assertArrayEquals(new double[]{3, 2.25, 6}, colossusRenderer.geckoRendererDefaultBounds(colossus), 1e-6);
		} finally {
			BonePoseSupport.clear(colossus);
		}
		// After the pose is cleared, ModelBoundsSupport still reads the same z extent of 6.
		assertEquals(6, ModelBoundsSupport.value(colossus, "z"), 1e-6);
		// PreviewScale 0.5 halves each extent.
		assertArrayEquals(new double[]{1.5, 1.125, 3}, colossusRenderer.geckoRendererDefaultBounds(summon("spider_colossus", 70, 60, 8, "{PreviewScale:0.5}")), 1e-6);
		// An entity this renderer has no model frames for gets an all-zero array.
		assertArrayEquals(new double[3], colossusRenderer.geckoRendererDefaultBounds(summon("tormentor_summon", 70, 60, 0, "{}")));
	}

	@Test
	void seatIsTheMountBonePivotWithItsParentsApplied() {
		Entity colossus = summon("spider_colossus", 80, 60, 0, "{}");
		// Pivot 8 pixels up, plus the 0.01 lift, at scale 6.
		Vec3 seat = colossusRenderer.ultimateSampleSeat(colossus, 0, "seat");
		// Worked through: (0.5 + 0.01) × 6 = 3.06 blocks above y 60.
		assertEquals(0, seat.subtract(new Vec3(80, 60 + 6 * (0.5 + 0.01), 0)).lengthSqr(), 1e-8);
		Vec3 halfSeat = colossusRenderer.ultimateSampleSeat(summon("spider_colossus", 80, 60, 8, "{PreviewScale:0.5}"), 0, "seat");
		// At PreviewScale 0.5 the factor is 3, giving 60 + 1.53.
		assertEquals(0, halfSeat.subtract(new Vec3(80, 60 + 3 * (0.5 + 0.01), 8)).lengthSqr(), 1e-8);
		// The fifth field lifts the body 16 px with unit scale, and the earlier nonzero fields
		// turn it.
		BonePoseSupport.set(colossus, "body", new BonePoseSupport.Pose(0.5f, 0, 0.7f, 0, 16, 0, 1, 1, 1));
		try {
			seat = colossusRenderer.ultimateSampleSeat(colossus, 0, "seat");
			// The seat sample and the seat bone's frame must agree under the same override.
			assertEquals(0, colossusRenderer.geckoRendererBones(colossus, 0).get("seat").origin().subtract(seat).lengthSqr(), 1e-8);
			// 60 + 6 × 1.51 is where a body that was only lifted 16 px (one more block) would put
			// the seat; the turn must bring it more than 0.1 lower.
			assertTrue(seat.y < 60 + 6 * 1.51 - 0.1, "body rotation turns the seat");
		} finally {
			BonePoseSupport.clear(colossus);
		}
		// A bone the model lacks, or an entity other than a colossus, gives null rather than a
		// point.
		assertNull(colossusRenderer.ultimateSampleSeat(colossus, 0, "tail"));
		assertNull(colossusRenderer.ultimateSampleSeat(summon("tormentor_summon", 80, 60, 0, "{}"), 0, "seat"));
	}
}
