/*
 * Summons mod mobs with NBT and checks which texture, geometry and animation resources their
 * GeckoLib models resolve, and how bones are posed after a frame. start() writes two-bone models
 * (a body plus a child named head or claws) and one hornet animation into a temporary pack. draw
 * renders one frame through the shared buffer source and returns vertex counts keyed by texture.
 * That frame is also what makes the model set the bone values bone() reads back, so every pose
 * check draws first.
 */
package net.lanvirel.entity.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.lanvirel.client.renderer.BonePoseSupport;
import net.lanvirel.client.renderer.SaturatedTextures;
import net.lanvirel.entity.LanvirelGeoMob;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** What the mod's GeckoLib models choose (texture, geometry, animation) and how they pose bones. */
class ModelJobsTest {
	/**
	 * Multiplies degrees into radians, for example 30 * RAD is about 0.5236.
	 */
	private static final float RAD = (float) Math.PI / 180;

	@TempDir
	static Path pack;

	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		Path assets = pack.resolve("assets/lanvirel");
		Files.createDirectories(assets.resolve("geo/entity"));
		Files.createDirectories(assets.resolve("animations/entity"));
		String geo = """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":16,"texture_height":16},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-2,0,-2],"size":[4,4,4],"uv":[0,0]}]},
				{"name":"%s","parent":"body","pivot":[0,4,-2],"cubes":[{"origin":[-1,3,-4],"size":[2,2,2],"uv":[0,8]}]}]}]}""";
		Files.writeString(assets.resolve("geo/entity/spiderlarvae.geo.json"), geo.formatted("head"));
		Files.writeString(assets.resolve("geo/entity/longlegs.geo.json"), geo.formatted("head"));
		Files.writeString(assets.resolve("geo/entity/crabconstrictor.geo.json"), geo.formatted("claws"));
		// The hornet only has the flat geometry and the entity/ animation: each is probed on its own.
		Files.writeString(assets.resolve("geo/hornet.geo.json"), geo.formatted("head"));
		Files.writeString(assets.resolve("animations/entity/hornet.animation.json"), """
				{"format_version":"1.8.0","animations":{"animation.hornet.idle":{"loop":true,"animation_length":1,
				"bones":{"body":{"rotation":[0,0,30]}}}}}""");
		RenderCommands.addResourcePack(pack);
	}

	@SuppressWarnings("unchecked")
	private static <E extends LanvirelGeoMob> GeoEntityRenderer<E> renderer(E entity) {
		return (GeoEntityRenderer<E>) (Object) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
	}

	/** The client copy of a summoned mob. */
	private static <E extends LanvirelGeoMob> E summon(String type, String nbt) {
		Entity server = WorldCommands.summon(List.of(type, "0", "0", "0", nbt));
		@SuppressWarnings("unchecked")
		E client = (E) Minecraft.getInstance().level.getEntity(server.getId());
		return client;
	}

	/** One frame through the registered renderer: vertices per texture. */
	private static Map<String, Integer> draw(LanvirelGeoMob entity) {
		// Counts are cleared first and read only after endBatch, so they hold this one frame.
		// Collectors.toMap throws if two types share a texture.
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		buffers.clearCounts();
		renderer(entity).render(entity, 0, 1, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
		buffers.endBatch();
		return buffers.counts().entrySet().stream().collect(Collectors.toMap(e -> e.getKey().texture().toString(), Map.Entry::getValue));
	}

	private static ResourceLocation texture(LanvirelGeoMob entity, String value) {
		// Writes the Texture tag into the entity before asking the model, so the entity keeps that
		// value for later calls.
		entity.readAdditionalSaveData(parse("{Texture:\"" + value + "\"}"));
		return renderer(entity).getGeoModel().getTextureResource(entity);
	}

	private static net.minecraft.nbt.CompoundTag parse(String nbt) {
		try {
			// TagParser.parseTag throws a checked exception, so it is wrapped to keep the callers
			// free of throws clauses.
			return TagParser.parseTag(nbt);
		} catch (Exception e) {
			throw new IllegalArgumentException(nbt, e);
		}
	}

	private static GeoBone bone(LanvirelGeoMob entity, String name) {
		// Reads the bone's current values, which are whatever the last drawn frame set.
		return renderer(entity).getGeoModel().getBone(name).orElseThrow();
	}

	@Test
	void textureStringSelectsTheSkin() {
		LanvirelGeoMob larva = summon("spider_larvae", "{Texture:\"pale\"}");
		assertEquals(48, draw(larva).get("lanvirel:textures/entities/pale.png"));
		String fallback = "lanvirel:textures/entities/spiderlarvae.png";
		for (String blank : List.of("", "  ", "default", "Pale Larvae"))
			assertEquals(fallback, texture(larva, blank).toString(), blank);
		// A value with a slash but no namespace gets the lanvirel namespace and ".png"; one with a
		// namespace is used as it is.
		assertEquals("lanvirel:textures/x.png", texture(larva, "textures/x").toString());
		assertEquals("minecraft:skins/x", texture(larva, "minecraft:skins/x").toString());
	}

	@Test
	void profileSwapsGeometryAnimationAndSkin() {
		LanvirelGeoMob flat = summon("spider_flat", "{ModelProfile:\"longlegs\"}");
		assertEquals(48, draw(flat).get("lanvirel:textures/entities/longlegs.png"));
		var model = renderer(flat).getGeoModel();
		assertEquals("lanvirel:geo/entity/longlegs.geo.json", model.getModelResource(flat).toString());
		// The animation stays at the flat path, since only the geometry was written under entity/.
		assertEquals("lanvirel:animations/longlegs.animation.json", model.getAnimationResource(flat).toString());
		// Only under entity/ when baked there; an explicit skin is kept; an unknown profile gives the defaults.
		flat.readAdditionalSaveData(parse("{ModelProfile:\"waterroach\",ProfileTexture:\"wet\"}"));
		assertEquals("lanvirel:geo/waterroach.geo.json", model.getModelResource(flat).toString());
		assertEquals("lanvirel:textures/entities/wet.png", model.getTextureResource(flat).toString());
		// A Texture tag takes precedence over the ProfileTexture set above.
		assertEquals("lanvirel:textures/entities/own.png", texture(flat, "own").toString());
		flat.readAdditionalSaveData(parse("{ModelProfile:\"nosuch\"}"));
		assertEquals("lanvirel:geo/spiderflat.geo.json", model.getModelResource(flat).toString());
		LanvirelGeoMob ant = summon("ant_arsonist_worker", "{ModelProfile:\"patreon_reskin\"}");
		// A patreon_reskin profile on the ant maps to termite geometry.
		assertEquals("lanvirel:geo/termite.geo.json", renderer(ant).getGeoModel().getModelResource(ant).toString());
	}

	@Test
	void flatGeometryStillLoadsAndTheAnimationIsProbedOnItsOwn() {
		LanvirelGeoMob hornet = summon("hornet_harbinger", "{}");
		var model = renderer(hornet).getGeoModel();
		// Geometry comes from the flat path and the animation from entity/, because each location
		// is probed separately.
		assertEquals("lanvirel:geo/hornet.geo.json", model.getModelResource(hornet).toString());
		assertEquals("lanvirel:animations/entity/hornet.animation.json", model.getAnimationResource(hornet).toString());
		assertEquals(48, draw(hornet).get("lanvirel:textures/entities/hornetharbinger.png"));
		// The idle animation's 30 degree Z rotation reaches the body bone.
		assertEquals(30 * RAD, bone(hornet, "body").getRotZ(), 1e-5f);
	}

	@Test
	void trisectorSkinIsSaturatedAfterTheTextureRule() {
		LanvirelGeoMob trisector = summon("arachnoid_trisector", "{Texture:\"\",Saturation:0.0f}");
		ResourceLocation stock = ResourceLocation.parse("lanvirel:textures/entities/arachnoid_trisector.png");
		// Saturation 0 maps the stock location to a different one, and that is the texture the
		// frame draws.
		ResourceLocation grey = SaturatedTextures.apply(stock, 0);
		assertNotEquals(stock, grey);
		assertTrue(draw(trisector).containsKey(grey.toString()));
		// "Pale Larvae" first falls back to the stock skin, which is then saturated.
		assertEquals(grey, texture(trisector, "Pale Larvae"));
		trisector.readAdditionalSaveData(parse("{Saturation:1.0f}"));
		// At saturation 1 an explicit skin is returned unchanged.
		assertEquals("lanvirel:textures/entities/pale.png", texture(trisector, "pale").toString());
	}

	@Test
	void headFollowsTheLookUnlessPreviewedOrFacingATarget() {
		LanvirelGeoMob hornet = summon("hornet_harbinger", "{}");
		// Current and previous values match, so the interpolated look is 40 yaw and 20 pitch.
		hornet.yHeadRot = hornet.yHeadRotO = 40;
		hornet.setXRot(20);
		hornet.xRotO = 20;
		draw(hornet);
		// GeckoLib hands the model the look negated; the model turns it into radians.
		assertEquals(-20 * RAD, bone(hornet, "head").getRotX(), 1e-5f);
		assertEquals(-40 * RAD, bone(hornet, "head").getRotY(), 1e-5f);
		// A preview keeps the animated pose without head look; a static one also resets the animation.
		hornet.readAdditionalSaveData(parse("{Preview:1b}"));
		draw(hornet);
		// Under Preview the head yaw stays 0 while the body keeps the animated 30 degrees.
		assertEquals(0, bone(hornet, "head").getRotY(), 1e-6f);
		assertEquals(30 * RAD, bone(hornet, "body").getRotZ(), 1e-5f);
		hornet.readAdditionalSaveData(parse("{PreviewStatic:1b}"));
		draw(hornet);
		assertEquals(0, bone(hornet, "body").getRotZ(), 1e-6f);
		// While facing a target the claws only pitch.
		LanvirelGeoMob crab = summon("crab_constrictor", "{FacingTarget:" + hornet.getId() + "}");
		crab.yHeadRot = crab.yHeadRotO = 40;
		crab.setXRot(20);
		crab.xRotO = 20;
		draw(crab);
		assertEquals(-20 * RAD, bone(crab, "claws").getRotX(), 1e-5f);
		// With a target the claws take only the pitch, -20 degrees, and no yaw.
		assertEquals(0, bone(crab, "claws").getRotY(), 1e-6f);
	}

	@Test
	void poseOverridesLandOnTheAnimatedPose() {
		LanvirelGeoMob hornet = summon("hornet_harbinger", "{}");
		// Only the fifth value is a number, and it lands as the body's Y position 3. The NaN
		// entries leave the rest, so the animated 30 degree Z rotation stays.
		BonePoseSupport.set(hornet, "body", new BonePoseSupport.Pose(Float.NaN, Float.NaN, Float.NaN, Float.NaN, 3, Float.NaN, Float.NaN, Float.NaN, Float.NaN));
		// A pose for a bone the model lacks must not stop the frame from drawing.
		BonePoseSupport.set(hornet, "nosuchbone", new BonePoseSupport.Pose(1, 1, 1, 1, 1, 1, 1, 1, 1));
		try {
			draw(hornet);
			assertEquals(3, bone(hornet, "body").getPosY());
			assertEquals(30 * RAD, bone(hornet, "body").getRotZ(), 1e-5f);
		} finally {
			// Clears every override on this hornet, even when an assertion fails.
			BonePoseSupport.clear(hornet);
		}
	}
}
