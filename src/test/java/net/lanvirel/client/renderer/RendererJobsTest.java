package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lanvirel.entity.LanvirelGeoMob;
import net.lanvirel.entity.SpiderReaperEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Drawing a GeckoLib mob through its registered renderer: scale and body type, sampled yaw, wall pose. */
class RendererJobsTest {
	@TempDir
	static Path pack;

	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		Path geo = Files.createDirectories(pack.resolve("assets/lanvirel/geo/entity"));
		String cube = """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":16,"texture_height":16},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[%s],"size":[%s],"uv":[0,0]}]}]}]}""";
		Files.writeString(geo.resolve("spiderlarvae.geo.json"), cube.formatted("-2,0,-2", "4,4,4"));
		Files.writeString(geo.resolve("draconicvoidlasher.geo.json"), cube.formatted("-2,0,-2", "4,4,4"));
		// A cube at the model's front (-z) shows where the body faces.
		Files.writeString(geo.resolve("mothlarvae.geo.json"), cube.formatted("-1,0,-6", "2,2,2"));
		// A one-block column shows which way is up.
		Files.writeString(geo.resolve("spiderreaper.geo.json"), cube.formatted("-1,0,-1", "2,16,2"));
		Files.writeString(geo.resolve("spidertarantula.geo.json"), cube.formatted("-8,0,-8", "16,16,16"));
		RenderCommands.addResourcePack(pack);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Entity> EntityRenderer<E> renderer(E entity) {
		return (EntityRenderer<E>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
	}

	private static <E extends Entity> E client(Entity server) {
		@SuppressWarnings("unchecked")
		E copy = (E) Minecraft.getInstance().level.getEntity(server.getId());
		return copy;
	}

	/** Vertex positions (x, y, z) per render type of one frame drawn at the entity's origin. */
	private static <E extends Entity> Map<RenderType, float[]> draw(E entity) {
		Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
		renderer(entity).render(entity, 0, 1, new PoseStack(),
				type -> builders.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), t.format())), LightTexture.FULL_BRIGHT);
		Map<RenderType, float[]> positions = new LinkedHashMap<>();
		builders.forEach((type, builder) -> {
			MeshData mesh = builder.build();
			float[] data = mesh == null ? new float[0] : mesh.vertices();
			float[] xyz = new float[data.length / 12 * 3];
			for (int v = 0; v < xyz.length / 3; v++)
				System.arraycopy(data, v * 12, xyz, v * 3, 3);
			positions.put(type, xyz);
		});
		return positions;
	}

	/** Min and max of one axis (0 x, 1 y, 2 z) over the vertices. */
	private static float[] range(float[] xyz, int axis) {
		float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int i = axis; i < xyz.length; i += 3) {
			range[0] = Math.min(range[0], xyz[i]);
			range[1] = Math.max(range[1], xyz[i]);
		}
		return range;
	}

	private static ResourceLocation texture(String name) {
		return ResourceLocation.parse("lanvirel:textures/entities/" + name + ".png");
	}

	@Test
	void larvaDrawsAtItsVisualScaleAndInvisibleMobsGetTheDefaultType() {
		LanvirelGeoMob larva = client(WorldCommands.summon(List.of("spider_larvae", "0", "0", "0")));
		assertEquals(0.1f, renderer(larva).shadowRadius());
		float[] body = draw(larva).get(RenderType.entityCutoutNoCull(texture("spiderlarvae")));
		// A 4-pixel cube at 1.4x, lifted 0.01 inside the scale.
		assertEquals(24, body.length / 3);
		assertEquals(0.125f * 1.4f, range(body, 0)[1], 1e-5f);
		assertEquals((0.25f + 0.01f) * 1.4f, range(body, 1)[1], 1e-5f);
		// The dweller's body is translucent while visible; invisible, it takes GeckoLib's type and draws nothing.
		LanvirelGeoMob dweller = client(WorldCommands.summon(List.of("draconic_voidlasher", "0", "0", "0")));
		@SuppressWarnings("unchecked")
		GeoEntityRenderer<LanvirelGeoMob> geo = (GeoEntityRenderer<LanvirelGeoMob>) (Object) renderer(dweller);
		ResourceLocation skin = texture("draconicvoidlasher");
		assertEquals(24, draw(dweller).get(RenderType.entityTranslucent(skin)).length / 3);
		dweller.setInvisible(true);
		assertSame(RenderType.entityCutoutNoCull(skin), geo.getRenderType(dweller, skin, null, 1));
		assertTrue(draw(dweller).values().stream().allMatch(xyz -> xyz.length == 0));
		// The controller mobs draw the maggot geometry with the invisible texture.
		LanvirelGeoMob controller = client(WorldCommands.summon(List.of("tormentor", "0", "0", "0")));
		@SuppressWarnings("unchecked")
		GeoEntityRenderer<LanvirelGeoMob> tormentor = (GeoEntityRenderer<LanvirelGeoMob>) (Object) renderer(controller);
		assertEquals(texture("invisible"), tormentor.getTextureLocation(controller));
		assertEquals("geo/maggot.geo.json", tormentor.getGeoModel().getModelResource(controller).getPath());
	}

	@Test
	void bodyAndBoneFramesFollowTheSampledYaw() {
		LanvirelGeoMob moth = client(WorldCommands.summon(List.of("moth_moontracker", "0", "0", "0")));
		float[] facingSouth = draw(moth).values().iterator().next();
		assertTrue(range(facingSouth, 2)[0] > 0, "yaw 0 faces +z");
		moth.yBodyRot = moth.yBodyRotO = moth.yHeadRot = moth.yHeadRotO = 90;
		float[] facingWest = draw(moth).values().iterator().next();
		assertTrue(range(facingWest, 0)[1] < 0, "yaw 90 faces -x");
		assertEquals(0, range(facingWest, 2)[0] + range(facingWest, 2)[1], 1e-5f);
		Vec3 front = ((GeckoRendererBoneSource) renderer(moth)).geckoRendererBones(moth, 1).get(GeckoRendererSources.MODEL_FRAME).z();
		assertEquals(1, front.x / Math.sqrt(front.lengthSqr()), 1e-5);
		// With a facing target to the east the same vanilla yaw of 90 is drawn turned to +x.
		Entity target = client(WorldCommands.summon(List.of("spider_larvae", "5", "0", "0")));
		LanvirelGeoMob facing = client(WorldCommands.summon(List.of("moth_moontracker", "0", "0", "0", "{FacingTarget:" + target.getId() + "}")));
		facing.yBodyRot = facing.yBodyRotO = facing.yHeadRot = facing.yHeadRotO = 90;
		assertTrue(range(draw(facing).values().iterator().next(), 0)[0] > 0, "faces +x");
		// Both positions are taken at the partial tick: the target came from the south.
		target.xo = 0;
		target.zo = 5;
		Vec3 back = ((GeckoRendererBoneSource) renderer(facing)).geckoRendererBones(facing, 0).get(GeckoRendererSources.MODEL_FRAME).z();
		assertEquals(-1, back.z / Math.sqrt(back.lengthSqr()), 1e-5);
		// Saved and loaded again under new ids, the moth still faces that target.
		WorldCommands.run("reload", List.of());
		WorldCommands.tick(1);
		List<Entity> reloaded = WorldCommands.serverLevel().getAllEntities();
		LanvirelGeoMob facingNow = client(reloaded.get(reloaded.size() - 1));
		assertEquals(reloaded.get(reloaded.size() - 2).getId(), facingNow.ultimateFacingTarget().getId());
	}

	@Test
	void visualScaleIsTheCreaturesOwn() {
		LanvirelGeoMob plain = client(WorldCommands.summon(List.of("tamed_tarantula", "0", "0", "0")));
		LanvirelGeoMob doubled = client(WorldCommands.summon(List.of("tamed_tarantula", "0", "0", "0", "{VisualScale:2.0f}")));
		assertEquals(1, ModelBoundsSupport.value(plain, "y"), 1e-6);
		assertEquals(2, ModelBoundsSupport.value(doubled, "y"), 1e-6);
		float[] small = range(draw(plain).values().iterator().next(), 1), large = range(draw(doubled).values().iterator().next(), 1);
		assertEquals(2 * (small[1] - small[0]), large[1] - large[0], 1e-5f);
	}

	/** The angle (degrees) the model's up axis is rolled about z, and the model origin. */
	private static double[] wallPose(SpiderReaperEntity reaper) {
		GeckoRendererBoneFrame frame = ((GeckoRendererBoneSource) renderer(reaper)).geckoRendererBones(reaper, 1).get(GeckoRendererSources.MODEL_FRAME);
		return new double[]{Math.toDegrees(Math.atan2(-frame.y().x, frame.y().y)), frame.origin().x - reaper.getX()};
	}

	@Test
	void spiderOnAWallWithAFreeDropTurnsOntoItAndEasesIn() {
		WorldCommands.run("setblock", List.of("41", "2", "0"));
		WorldCommands.run("setblock", List.of("41", "3", "0"));
		for (String[] block : new String[][]{{"51", "2"}, {"51", "3"}, {"50", "1"}})
			WorldCommands.run("setblock", List.of(block[0], block[1], "0"));
		SpiderReaperEntity wall = client(WorldCommands.summon(List.of("spider_reaper", "40.55", "2", "0.5")));
		SpiderReaperEntity floor = client(WorldCommands.summon(List.of("spider_reaper", "50.55", "2", "0.5")));
		WorldCommands.tick(12);
		assertTrue(wall.isSpiderWallPoseActive());
		// 20 % of the way each tick: 0.2, 0.36, 0.488 of 90 degrees.
		for (double expected : new double[]{18, 32.4, 43.92}) {
			assertEquals(expected, wallPose(wall)[0], 1e-3);
			WorldCommands.tick(1);
		}
		for (int i = 0; i < 40; i++) {
			wallPose(wall);
			WorldCommands.tick(1);
		}
		// Snapped onto the wall, shifted to the box side plus the contact gap (the 0.01 lift now points along -x).
		double[] pose = wallPose(wall);
		assertEquals(90, pose[0], 1e-4);
		assertEquals(wall.getBoundingBox().maxX - wall.getX() + 0.05 - 0.01 * 7.5, pose[1], 1e-4);
		// The drawn column now lies along -x instead of standing up.
		float[] column = draw(wall).values().iterator().next();
		assertTrue(range(column, 1)[1] - range(column, 1)[0] < 1 && range(column, 0)[0] < -6);
		// Beside a wall but standing on a floor: upright.
		assertEquals(0, wallPose(floor)[0], 1e-6);
		float[] upright = draw(floor).values().iterator().next();
		assertEquals(7.5f, range(upright, 1)[1] - range(upright, 1)[0], 1e-4f);
	}
}
