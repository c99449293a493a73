/*
 * Checks which renderer the client's entity render dispatcher holds for each type in
 * LanvirelModEntities.REGISTRY, and what the non-GeckoLib renderers write into vertex buffers.
 * Before any test runs, a temporary resource pack supplies a one-cube geometry for the voidlasher.
 * Entities are summoned on the server through WorldCommands, and their client copies are looked up
 * by id. draw renders one frame of a client copy into one BufferBuilder per render type and
 * reduces each to vertex x coordinates; counts and width reduce that map further for the
 * assertions.
 */
package net.lanvirel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.lanvirel.client.renderer.SpiderMothDwellerRenderer;
import net.lanvirel.client.renderer.TORMENTORRenderer;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Which renderer each mod entity type gets, and what the non-GeckoLib ones draw. */
class RegistrationJobsTest {
	@TempDir
	static Path pack;

	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		// The geometry is a single 4-pixel cube: 6 faces of 4 vertices, which is the 24 that
		// everyModEntityTypeHasItsRenderer expects for the voidlasher.
		Path geo = Files.createDirectories(pack.resolve("assets/lanvirel/geo/entity"));
		Files.writeString(geo.resolve("draconicvoidlasher.geo.json"), """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":16,"texture_height":16},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-2,0,-2],"size":[4,4,4],"uv":[0,0]}]}]}]}""");
		// The pack is added after the loader starts and before any entity is drawn, so the
		// renderers read this geometry when they draw.
		RenderCommands.addResourcePack(pack);
	}

	private static EntityRenderer<? super Entity> renderer(Entity entity) {
		return Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
	}

	/** Vertex x coordinates per render type and texture of one frame of the client copy, drawn at its origin. */
	private static Map<String, float[]> draw(Entity server) {
		// The server and client copies share an id, and the client renderer draws the client copy.
		Entity entity = Minecraft.getInstance().level.getEntity(server.getId());
		Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
		// Each render type the renderer asks for gets its own 256-byte builder, created on first
		// request and kept in request order; the partial tick is 1 and the light is full bright.
		renderer(entity).render(entity, 0, 1, new PoseStack(),
				type -> builders.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), t.format())), LightTexture.FULL_BRIGHT);
		Map<String, float[]> drawn = new LinkedHashMap<>();
		builders.forEach((type, builder) -> {
			MeshData mesh = builder.build();
			// A null mesh counts as zero vertices, so a render type that was requested but
			// received nothing still appears, with count 0.
			float[] data = mesh == null ? new float[0] : mesh.vertices();
			// Each vertex takes 12 floats with x first, so 24 vertices fill 288 floats and x[v] is
			// data[12 * v].
			float[] x = new float[data.length / 12];
			for (int v = 0; v < x.length; v++)
				x[v] = data[v * 12];
			// Keys take the form "entity_cutout lanvirel:textures/item/warp_wayfinder.png", the
			// strings the tests compare against.
			drawn.put(type.name() + " " + type.texture(), x);
		});
		return drawn;
	}

	private static Map<String, Integer> counts(Map<String, float[]> drawn) {
		return drawn.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().length));
	}

	private static double width(Map<String, float[]> drawn) {
		// Only the first render type is measured; an empty map throws NoSuchElementException, and
		// an empty vertex array throws from orElseThrow.
		float[] x = drawn.values().iterator().next();
		return IntStream.range(0, x.length).mapToDouble(i -> x[i]).max().orElseThrow() - IntStream.range(0, x.length).mapToDouble(i -> x[i]).min().orElseThrow();
	}

	@Test
	void everyModEntityTypeHasItsRenderer() {
		// Each registered type is bucketed as GeoEntityRenderer, MobRenderer or its exact renderer
		// class, so subclasses of the first two are counted together; a type without a renderer
		// fails the assertNotNull, which names its registry id.
		Map<Class<?>, Long> kinds = LanvirelModEntities.REGISTRY.getEntries().stream().map(holder -> {
			EntityRenderer<?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderers().get(holder.get());
			assertNotNull(renderer, holder.getId().toString());
			return renderer instanceof GeoEntityRenderer ? GeoEntityRenderer.class : renderer instanceof MobRenderer ? MobRenderer.class : renderer.getClass();
		}).collect(Collectors.groupingBy(kind -> kind, Collectors.counting()));
		// Adding an entity type or a renderer kind changes these totals: 126 GeckoLib, 16 mob and
		// 1 thrown-item renderer, 143 types in all.
		assertEquals(Map.of(GeoEntityRenderer.class, 126L, MobRenderer.class, 16L, ThrownItemRenderer.class, 1L), kinds);
		// Paired by line, not by name: the voidlasher is drawn by the moth dweller's renderer and model.
		Entity voidlasher = WorldCommands.summon(List.of("draconic_voidlasher", "0", "0", "0"));
		assertInstanceOf(SpiderMothDwellerRenderer.class, renderer(voidlasher));
		// The 24 vertices are the pack's one cube, drawn translucent with the voidlasher's own
		// texture even though the renderer class is the moth dweller's.
		assertEquals(24, counts(draw(voidlasher)).get("entity_translucent lanvirel:textures/entities/draconicvoidlasher.png"));
		assertInstanceOf(TORMENTORRenderer.class, renderer(WorldCommands.summon(List.of("tormentor", "0", "0", "0"))));
	}

	@Test
	void broodProjectileIsTheItemItIsSavedWithAsAFlatSprite() {
		// The trailing summon argument is the entity's NBT, and its Item tag decides what the
		// projectile draws.
		Entity brood = WorldCommands.summon(List.of("spider_brood_projectile", "0", "5", "0", "{Item:{id:\"lanvirel:warp_wayfinder\",count:1}}"));
		// One flat sprite is a single quad, so it has 4 vertices, drawn in the item's own texture.
		Map<String, Integer> sprite = Map.of("entity_cutout lanvirel:textures/item/warp_wayfinder.png", 4);
		assertEquals(sprite, counts(draw(brood)));
		// What it saves brings the same item back; one without an item draws nothing.
		assertEquals(sprite, counts(draw(WorldCommands.summon(List.of("spider_brood_projectile", "0", "5", "0", brood.saveWithoutId(new CompoundTag()).toString())))));
		// Without an Item, no render type is requested at all, so the map is empty rather than
		// holding a zero count.
		assertEquals(Map.of(), draw(WorldCommands.summon(List.of("spider_brood_projectile", "0", "5", "0"))));
	}

	@Test
	void placeholderMobsDrawTheirFixedTextureWithoutShadow() {
		Entity trigger = WorldCommands.summon(List.of("dungeon_trigger", "0", "0", "0"));
		Entity repellant = WorldCommands.summon(List.of("repellant", "0", "0", "0"));
		Entity harness = WorldCommands.summon(List.of("web_harness_down", "0", "0", "0"));
		Entity sphere = WorldCommands.summon(List.of("ascend_sphere_anim", "0", "0", "0"));
		for (Entity entity : List.of(trigger, repellant, harness, sphere))
			assertEquals(0f, renderer(entity).shadowRadius());
		assertEquals(Map.of("entity_cutout_no_cull lanvirel:textures/entities/invisible.png", 24), counts(draw(trigger)));
		assertEquals(Map.of("entity_cutout_no_cull lanvirel:textures/entities/invisible.png", 24), counts(draw(harness)));
		// The sphere requests the same render type as the trigger but writes no vertices, so it
		// shows count 0 rather than a missing key.
		assertEquals(Map.of("entity_cutout_no_cull lanvirel:textures/entities/invisible.png", 0), counts(draw(sphere)));
		// The repellant is the same slime cube, visible and at a tenth of the size.
		Map<String, float[]> tiny = draw(repellant);
		assertEquals(Map.of("entity_cutout_no_cull lanvirel:textures/entities/scorpioidglow.png", 24), counts(tiny));
		// Both widths are taken along x on each entity's only render type; the repellant's span
		// must be one tenth of the trigger's, within 1e-6.
		assertEquals(0.1 * width(draw(trigger)), width(tiny), 1e-6);
	}
}
