/*
 * Drives the mod's renderers through one frame and checks which render types receive vertices, and
 * what those vertices hold. start() writes small cube models and 16x16 textures into a temporary
 * resource pack, then summons one client-side larva whose renderer every test reuses. The tests
 * cover full-bright glow passes and how their mask is restored, the fixed glow buffers, the rules
 * by which AnimatedWorldMesh.select accepts or refuses a model, CubeGeometrySupport matching
 * GeckoLib's own cube output, and AnimationGroundSupport markers. Static state that a test changes
 * (EntityTint.draw, shader fields, render layers, player position, buffer counts) is put back
 * afterwards so later tests start clean.
 */
package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.lanvirel.entity.SpiderLarvaeEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Glow passes, glow batches, the GPU mesh selection, cube geometry replay and ground markers. */
class GlowAndMeshJobsTest {
	/**
	 * texture(name) appends the name and ".png", so "solid" becomes
	 * lanvirel:textures/entities/solid.png, which is the file start() writes under
	 * textures/entities.
	 */
	private static final String TEXTURES = "lanvirel:textures/entities/";

	@TempDir
	static Path pack;
	/**
	 * Client copy of the larva summoned at (10, 60, 5); the ground marker test builds its expected
	 * world position from these coordinates.
	 */
	static SpiderLarvaeEntity larva;
	static SpiderLarvaeRenderer renderer;

	/**
	 * The property is set before StandInLoader.start(), so the value is in place whatever first
	 * loads the mesh class.
	 */
	@BeforeAll
	static void start() throws Exception {
		// Read once when the mesh class loads: only larvae may take the GPU path; blank entries are dropped.
		System.setProperty("geckorenderer.gpuAnimatedMob", " lanvirel:spider_larvae, ,");
		StandInLoader.start();
		Path assets = pack.resolve("assets/lanvirel");
		Path geo = Files.createDirectories(assets.resolve("geo/entity"));
		// One 4x4x4 pixel cube makes 6 quads, which is 24 vertices; the moth glow test expects
		// exactly that count.
		String cube = "{\"name\":\"body\",\"pivot\":[0,0,0],\"cubes\":[{\"origin\":[-2,0,-2],\"size\":[4,4,4],\"uv\":[0,0]}]}";
		String model = "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":{\"identifier\":\"geometry.t\",\"texture_width\":16,\"texture_height\":16},\"bones\":[%s]}]}";
		Files.writeString(geo.resolve("spidermothdweller.geo.json"), model.formatted(cube));
		Files.writeString(geo.resolve("tormentor.geo.json"), model.formatted(cube));
		// The larva: a body, a head and a flat, turned fin.
		Files.writeString(geo.resolve("spiderlarvae.geo.json"), model.formatted(cube
				+ ",{\"name\":\"head\",\"parent\":\"body\",\"pivot\":[0,2,-3],\"cubes\":[{\"origin\":[-1,1,-5],\"size\":[2,2,2],\"uv\":[0,8]}]}"
				+ ",{\"name\":\"fin\",\"parent\":\"body\",\"pivot\":[0,4,0],\"cubes\":[{\"origin\":[0,4,-2],\"size\":[0,3,4],\"pivot\":[0,4,0],\"rotation\":[20,45,30],\"uv\":[8,8]}]}"));
		// Models with 49 and 193 bones that have cubes, for the GPU page limits.
		for (int bones : new int[]{49, 193}) {
			List<String> list = new ArrayList<>();
			for (int i = 0; i < bones; i++)
				list.add(cube.replace("\"body\"", "\"b" + i + "\""));
			Files.writeString(geo.resolve("many" + bones + ".geo.json"), model.formatted(String.join(",", list)));
		}
		Path textures = Files.createDirectories(assets.resolve("textures/entities"));
		// A new ARGB image is all zero, which means fully transparent, so clear.png has to be
		// written before the fill loop below.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		ImageIO.write(image, "png", textures.resolve("clear.png").toFile());
		// i % 16 and i / 16 walk all 256 pixels row by row and make the image opaque white.
		for (int i = 0; i < 256; i++)
			image.setRGB(i % 16, i / 16, 0xFFFFFFFF);
		ImageIO.write(image, "png", textures.resolve("horrormothglow.png").toFile());
		ImageIO.write(image, "png", textures.resolve("solid.png").toFile());
		// The pack is added before the first summon, so the renderers pick up these models and
		// textures.
		RenderCommands.addResourcePack(pack);
		larva = (SpiderLarvaeEntity) summon("spider_larvae", 10, 60, 5, "{}");
		renderer = (SpiderLarvaeRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(larva);
	}

	/**
	 * EntityTint.draw is static, and the glow test sets it to half alpha; it is reset here so that
	 * tint cannot leak into later draws.
	 */
	@AfterEach
	void reset() {
		EntityTint.draw = 0xFFFFFFFF;
	}

	/**
	 * Summons on the server, then returns the client level's entity with the same id, so the
	 * renderers receive the client copy.
	 */
	private static Entity summon(String type, double x, double y, double z, String nbt) {
		Entity server = WorldCommands.summon(List.of(type, String.valueOf(x), String.valueOf(y), String.valueOf(z), nbt));
		return Minecraft.getInstance().level.getEntity(server.getId());
	}

	private static ResourceLocation texture(String name) {
		return ResourceLocation.parse(TEXTURES + name + ".png");
	}

	/** Vertices per render type in one frame drawn at the light given, 12 floats each (colour 3, light 7, overlay 8). */
	private static Map<RenderType, float[]> draw(Entity entity, int light) {
		// Each render type gets its own BufferBuilder on first request. The LinkedHashMap keeps
		// the request order, so values().iterator().next() is the first type the renderer asked
		// for.
		Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
		Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity).render(entity, 0, 0, new PoseStack(),
				type -> builders.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), t.format())), light);
		Map<RenderType, float[]> drawn = new LinkedHashMap<>();
		builders.forEach((type, builder) -> {
			var mesh = builder.build();
			// A builder that got no vertices builds null, and this records it as an empty array,
			// so callers can read .length safely.
			drawn.put(type, mesh == null ? new float[0] : mesh.vertices());
		});
		return drawn;
	}

	/**
	 * Colour, light and overlay are packed ints stored in float slots, so comparing raw bits is
	 * exact (for example against LightTexture.FULL_BRIGHT).
	 */
	private static int bits(float value) {
		return Float.floatToRawIntBits(value);
	}

	@Test
	void glowLayersRedrawTheModelFullBright() {
		// Drawn at light 0, so any full-bright value below can only come from the glow pass
		// itself.
		Map<RenderType, float[]> moth = draw(summon("spider_moth", 0, 60, 0, "{}"), 0);
		float[] glow = moth.get(RenderType.entityCutoutNoCullZOffset(texture("horrormothglow")));
		// One 4x4x4 cube redrawn once: 24 vertices of 12 floats each.
		assertEquals(24, glow.length / 12);
		assertEquals(LightTexture.FULL_BRIGHT, bits(glow[7]));
		assertEquals(OverlayTexture.NO_OVERLAY, bits(glow[8]));
		// The first type requested is the moth's ordinary body pass, and it keeps the light 0 it
		// was given.
		assertEquals(0, bits(moth.values().iterator().next()[7]));
		// The dynamic glow starts at the creature's own glow; a blank one gives no pass. A see-through draw
		// tint turns the dynamic glow translucent.
		assertTrue(draw(summon("tormentor_summon", 0, 60, 0, "{}"), 0).containsKey(RenderType.entityCutoutNoCullZOffset(texture("torment_neutron_sphere"))));
		// With an empty GlowTexture only the body type is requested.
		assertEquals(1, draw(summon("tormentor_summon", 0, 60, 0, "{GlowTexture:\"\"}"), 0).size());
		EntityTint.draw = 0x80FFFFFF;
		float[] tinted = draw(summon("tormentor_summon", 0, 60, 0, "{GlowTexture:\"solid\"}"), 0).get(RenderType.entityTranslucent(texture("solid")));
		// The 0x80 alpha of the draw tint reaches the vertex colour unchanged, and the light stays
		// full bright.
		assertEquals(0x80FFFFFF, bits(tinted[3]));
		assertEquals(LightTexture.FULL_BRIGHT, bits(tinted[7]));
	}

	@Test
	void glowMaskIsRestoredAfterEachPass() {
		ResourceLocation body = renderer.getTextureLocation(larva);
		// The vertex count of an unmasked frame, used at the end to prove the mask was removed.
		int all = draw(larva, 0).get(RenderType.entityCutoutNoCull(body)).length;
		renderer.geckoGlowPass(texture("clear"), () -> {
			renderer.geckoGlowPass(texture("solid"), () -> {
			});
			// The outer mask is back after the inner pass, and it hides every cube.
			assertEquals(0, draw(larva, 0).get(RenderType.entityCutoutNoCull(body)).length);
		});
		// The exception from inside the pass still reaches the caller. The final draw then matches
		// all, so the mask is cleared even when the pass fails.
		assertThrows(IllegalStateException.class, () -> renderer.geckoGlowPass(texture("clear"), () -> {
			throw new IllegalStateException();
		}));
		assertEquals(all, draw(larva, 0).get(RenderType.entityCutoutNoCull(body)).length);
	}

	@Test
	void glowTypesGetTheirOwnBuffers() {
		Set<RenderType> fixed = RenderBuffers.fixedBuffers();
		// 21 cutout textures and 3 additive ones; bare names and ".png" names are one location.
		assertEquals(24, fixed.size());
		// scorpioidglow has only an additive (eyes) buffer, trisector_glow has both kinds, and
		// spider_ambush_glow has only a cutout one.
		assertTrue(fixed.contains(RenderType.eyes(texture("scorpioidglow"))));
		assertFalse(fixed.contains(RenderType.entityCutoutNoCullZOffset(texture("scorpioidglow"))));
		assertTrue(fixed.contains(RenderType.eyes(texture("trisector_glow"))));
		assertTrue(fixed.contains(RenderType.entityCutoutNoCullZOffset(texture("trisector_glow"))));
		assertTrue(fixed.contains(RenderType.entityCutoutNoCullZOffset(texture("spider_ambush_glow"))));
	}

	@Test
	void gpuMeshIsChosenOnlyWhereItCanDrawTheModel() throws Exception {
		// No GPU here: the shaders fail to load and the larva is drawn the standard way.
		assertFalse(AnimatedWorldMesh.available());
		ResourceLocation body = renderer.getTextureLocation(larva);
		assertEquals(3 * 24, draw(larva, 0).get(RenderType.entityCutoutNoCull(body)).length / 12);
		// With both shaders in place, the selection rules decide.
		Field opaque = AnimatedWorldMesh.class.getDeclaredField("shader"), translucent = AnimatedWorldMesh.class.getDeclaredField("translucentShader");
		opaque.setAccessible(true);
		translucent.setAccessible(true);
		Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = unsafeType.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		// Unsafe.allocateInstance builds a ShaderInstance without running its constructor. It only
		// has to be a non-null object in those fields.
		Object program = unsafeType.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), ShaderInstance.class);
		MultiBufferSource.BufferSource main = Minecraft.getInstance().renderBuffers().bufferSource();
		BakedGeoModel model = renderer.getGeoModel().getBakedModel(renderer.getGeoModel().getModelResource(larva));
		RenderType cutout = RenderType.entityCutoutNoCull(body), glass = RenderType.entityTranslucent(body);
		opaque.set(null, program);
		translucent.set(null, program);
		try {
			assertTrue(AnimatedWorldMesh.available());
			// Accepted: NoCull cutout with last argument 1, and translucent with 0.5. Refused:
			// cutout with 0.5, plain entityCutout, a buffer source other than the main one, the
			// server copy, another mob type and an invisible larva.
			assertNotNull(AnimatedWorldMesh.select(model, larva, cutout, body, main, 1));
			assertNotNull(AnimatedWorldMesh.select(model, larva, glass, body, main, 0.5f));
			assertNull(AnimatedWorldMesh.select(model, larva, cutout, body, main, 0.5f));
			assertNull(AnimatedWorldMesh.select(model, larva, RenderType.entityCutout(body), body, main, 1));
			assertNull(AnimatedWorldMesh.select(model, larva, cutout, body, new MultiBufferSource.BufferSource(), 1));
			var serverCopy = (SpiderLarvaeEntity) WorldCommands.serverLevel().getEntity(larva.getId());
			assertNull(AnimatedWorldMesh.select(model, serverCopy, cutout, body, main, 1));
			var moth = (LivingEntity) summon("spider_moth", 0, 60, 0, "{}");
			assertNull(AnimatedWorldMesh.select(model, moth, cutout, body, main, 1));
			var hidden = (SpiderLarvaeEntity) summon("spider_larvae", 0, 60, 0, "{}");
			hidden.setInvisible(true);
			assertNull(AnimatedWorldMesh.select(model, hidden, cutout, body, main, 1));
			// 49 cube bones need two pages: opaque only. Over 192 the model is never meshed.
			BakedGeoModel two = GeckoLibCache.getBakedModels().get(ResourceLocation.parse("lanvirel:geo/entity/many49.geo.json"));
			assertNotNull(AnimatedWorldMesh.select(two, larva, cutout, body, main, 1));
			assertNull(AnimatedWorldMesh.select(two, larva, glass, body, main, 1));
			assertNull(AnimatedWorldMesh.select(GeckoLibCache.getBakedModels().get(ResourceLocation.parse("lanvirel:geo/entity/many193.geo.json")), larva, cutout, body, main, 1));
			// Matrix tracking on any bone makes select refuse the model. It is switched off again
			// so the draw below can take the mesh path.
			var head = renderer.getGeoModel().getBone("head").orElseThrow();
			head.setTrackingMatrices(true);
			assertNull(AnimatedWorldMesh.select(model, larva, cutout, body, main, 1));
			head.setTrackingMatrices(false);
			// Drawn through the mesh: bones are only sampled and one marker quad queues the draw.
			main.clearCounts();
			renderer.render(larva, 0, 0, new PoseStack(), main, 0);
			Map<String, Integer> counts = new HashMap<>();
			main.counts().forEach((type, count) -> counts.put(type.toString(), count));
			// The cutout type is still requested, so its count is 0 rather than absent, but it
			// receives no cube vertices.
			assertEquals(0, counts.get(cutout.toString()));
			// Four vertices, one marker quad, under the type whose name is gecko_animated_mesh;
			// counts are keyed by toString for that reason.
			assertEquals(4, counts.get("gecko_animated_mesh"));
		} finally {
			opaque.set(null, null);
			translucent.set(null, null);
			main.clearCounts();
		}
	}

	@Test
	void cachedCubeGeometryReplaysWhatGeckoLibDraws() {
		// An anonymous GeoRenderer with only the required members exposes GeckoLib's default
		// renderCube, which serves as the reference output.
		GeoRenderer<SpiderLarvaeEntity> geckoLib = new GeoRenderer<>() {
			public GeoModel<SpiderLarvaeEntity> getGeoModel() { return null; }
			public SpiderLarvaeEntity getAnimatable() { return null; }
			public List<GeoRenderLayer<SpiderLarvaeEntity>> getRenderLayers() { return List.of(); }
			public long getInstanceId(SpiderLarvaeEntity animatable) { return 0; }
		};
		// Baking the larva model first makes getBone("fin") able to find the bone.
		renderer.getGeoModel().getBakedModel(renderer.getGeoModel().getModelResource(larva));
		GeoCube fin = renderer.getGeoModel().getBone("fin").orElseThrow().getCubes().get(0);
		// One pose is a pure translation and one is turned 130 degrees about Y and 65 about X, so
		// the turned, flat fin is checked both ways.
		for (float turn : new float[]{0, 130}) {
			PoseStack pose = new PoseStack();
			pose.translate(1, 2, 3);
			pose.mulPose(Axis.YP.rotationDegrees(turn));
			pose.mulPose(Axis.XP.rotationDegrees(turn / 2));
			BufferBuilder cached = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, null);
			BufferBuilder plain = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, null);
			// Both calls get packed light 7, overlay 8 and colour -1 (all bits set), so the vertex
			// arrays must agree within 1e-5.
			assertTrue(CubeGeometrySupport.render(fin, pose, cached, 7, 8, -1));
			geckoLib.renderCube(pose, fin, plain, 7, 8, -1);
			assertArrayEquals(plain.build().vertices(), cached.build().vertices(), 1e-5f);
		}
		// A cube that cannot be built is left to GeckoLib.
		GeoVertex bad = new GeoVertex(new Vector3f(Float.NaN, 0, 0), 0, 0);
		// Four vertices at NaN make the one quad impossible to build.
		GeoCube broken = new GeoCube(new GeoQuad[]{new GeoQuad(new GeoVertex[]{bad, bad, bad, bad}, new Vector3f(0, 1, 0), Direction.UP)}, Vec3.ZERO, Vec3.ZERO, new Vec3(1, 1, 1), 0, false);
		VertexConsumer none = new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, null);
		assertFalse(CubeGeometrySupport.render(broken, new PoseStack(), none, 0, 0, -1));
		// No vertices are written before render returns false, so GeckoLib can draw the cube
		// afterwards without duplicates.
		assertEquals(0, ((BufferBuilder) none).vertexCount());
	}

	@Test
	void groundMarkersDrawABoxAtTheBonePivotAndSkipReRenders() {
		// An extra layer re-renders the whole model 100 blocks higher; the line count below shows
		// the re-render adds no marker box.
		GeoRenderLayer<SpiderLarvaeEntity> shifted = new GeoRenderLayer<>(renderer) {
			@Override
			public void render(PoseStack stack, SpiderLarvaeEntity entity, BakedGeoModel model, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, float partialTick, int light, int overlay) {
				stack.pushPose();
				stack.translate(0, 100, 0);
				getRenderer().reRender(model, stack, buffers, entity, type, buffer, partialTick, light, overlay, -1);
				stack.popPose();
			}
		};
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		// The player sets the camera, and the frame call applies it, so line vertices come out
		// relative to (4, 50, 1).
		Minecraft.getInstance().player.setPos(4, 50, 1);
		RenderCommands.frame();
		renderer.getRenderLayers().add(shifted);
		try {
			// The stack comes in offset from the camera; the marker is in the world all the same.
			PoseStack stack = new PoseStack();
			stack.translate(3, -2, 7);
			renderer.render(larva, 0, 0, stack, buffers, 0);
			// Without marked bones nothing is drawn into the lines type.
			assertFalse(buffers.counts().containsKey(RenderType.lines()));
			AnimationGroundSupport.mark(larva, Set.of("head"));
			renderer.render(larva, 0, 0, stack, buffers, 0);
			Vec3 marker = AnimationGroundSupport.markers(larva).get("head").position();
			// Head pivot (0, 2, -3) pixels at scale 1.4 plus the 0.01 lift, turned to face +z.
			assertEquals(0, marker.subtract(new Vec3(10, 60 + 1.4 * (2 / 16.0 + 0.01), 5 + 1.4 * 3 / 16)).lengthSqr(), 1e-8);
			// One box of two pixels around it, relative to the camera at the player; the re-render adds none.
			buffers.endBatch();
			float[] lines = buffers.vertices(RenderType.lines());
			// A box has 12 edges of two ends each, which is 24 vertices of 12 floats.
			assertEquals(24 * 12, lines.length);
			for (int axis = 0; axis < 3; axis++) {
				float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
				for (int i = axis; i < lines.length; i += 12) {
					range[0] = Math.min(range[0], lines[i]);
					range[1] = Math.max(range[1], lines[i]);
				}
				// The expected centre is the marker minus the player position, because line
				// vertices are camera relative.
				double centre = new double[] {marker.x - 4, marker.y - 50, marker.z - 1}[axis];
				// Each axis spans the centre plus or minus 1/16, two pixels in all.
				assertArrayEquals(new float[] {(float) centre - 1 / 16F, (float) centre + 1 / 16F}, range, 1e-5f);
			}
		} finally {
			// Undoes every shared change: the layer, the head mark (null clears it), the player
			// position and the buffer counts.
			renderer.getRenderLayers().remove(shifted);
			AnimationGroundSupport.mark(larva, null);
			Minecraft.getInstance().player.setPos(0, 0, 0);
			buffers.clearCounts();
		}
	}
}
