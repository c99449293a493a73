/*
 * Writes one two-bone model into a temporary resource pack for all three items, then renders item
 * stacks and checks how many vertices land in each render type. RenderCommands.renderItem returns
 * vertex counts per render type. The count helper filters those counts by type name and texture
 * text. The positions helper instead renders through the game's item renderer into its own
 * buffers, so two display contexts can be compared vertex by vertex. The pack is written and
 * registered in the class-wide setup, before any test draws.
 */
package net.lanvirel.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lanvirel.init.LanvirelModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three GeckoLib items drawn through the host's item renderer, with blade and arm bones from a test pack. */
class ItemRenderingTest {
	private static final String GLINT = "minecraft:textures/misc/enchanted_glint_entity.png";
	private static final String SKIN = "minecraft:textures/entity/player/wide/steve.png";

	@TempDir
	static Path pack;

	/**
	 * Runs once for the class: every test reads the models registered here, and
	 * RenderCommands.addResourcePack is called only after all three model files exist.
	 */
	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		Path geo = Files.createDirectories(pack.resolve("assets/lanvirel/geo/item"));
		// A 4x12x4 arm holding a two-cube blade: 24 vertices for the arm, 48 for the blade.
		String model = """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":32,"texture_height":32},
				"bones":[{"name":"arm","pivot":[0,8,0],"cubes":[{"origin":[-2,0,-2],"size":[4,12,4],"uv":[0,0]}]},
				{"name":"blade","parent":"arm","pivot":[0,20,0],"cubes":[{"origin":[-1,12,-1],"size":[2,16,2],"uv":[0,16]},{"origin":[1,24,-1],"size":[8,2,2],"uv":[8,16]}]}]}]}""";
		// The same geometry is saved under all three item names, so every item has the same
		// counts: arm 1 cube × 24 = 24 vertices, blade 2 cubes × 24 = 48, 72 in all.
		Files.writeString(geo.resolve("scythe.geo.json"), model);
		Files.writeString(geo.resolve("ascended.geo.json"), model);
		Files.writeString(geo.resolve("colossal_web.geo.json"), model);
		RenderCommands.addResourcePack(pack);
	}

	private static ItemStack stack(Item item, boolean foil) {
		ItemStack stack = new ItemStack(item);
		// A plain stack gets no glint override component, so it keeps whatever glint the item
		// itself gives; the tests expect 0 glint vertices for a plain scythe.
		if (foil)
			stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		return stack;
	}

	private static Map<RenderType, Integer> draw(ItemStack stack, ItemDisplayContext context) {
		return RenderCommands.renderItem(stack, context, new PoseStack());
	}

	private static int count(Map<RenderType, Integer> counts, String type, String texture) {
		// The texture goes through String.valueOf, so a render type without a texture matches the
		// text "null"; that is how the lightning entries are found. Matching entries are summed,
		// and no match gives 0.
		return counts.entrySet().stream().filter(e -> e.getKey().name().equals(type) && String.valueOf(e.getKey().texture()).equals(texture))
				.mapToInt(Map.Entry::getValue).sum();
	}

	@Test
	void bladeTrailFollowsTheBladeBoneAcrossFrames() {
		ItemStack scythe = stack(LanvirelModItems.SINGULARITY_SCYTHE.get(), true);
		Map<RenderType, Integer> first = draw(scythe, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
		// On the first frame only one trail point has been captured, so no ribbon is drawn yet.
		assertEquals(0, count(first, "lightning", "null"));
		WorldCommands.tick(1);
		// Two captured points (one frame a tick) make one ribbon quad, which the foil's glint leaves out.
		Map<RenderType, Integer> next = draw(scythe, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
		// 4 vertices, one quad, after one tick has added a second point.
		assertEquals(4, count(next, "lightning", "null"));
		// Equal glint counts on both frames show that the new ribbon adds no glint.
		assertEquals(count(first, "entity_glint_direct", GLINT), count(next, "entity_glint_direct", GLINT));
		// Only hand contexts capture a trail.
		assertEquals(0, count(draw(scythe, ItemDisplayContext.GROUND), "lightning", "null"));
	}

	@Test
	void firstPersonDrawsThePlayersArmAtTheHiddenArmBone() {
		ItemStack blade = stack(LanvirelModItems.ASCENDED_TORMENT.get(), false);
		Map<RenderType, Integer> counts = draw(blade, ItemDisplayContext.FIRST_PERSON_LEFT_HAND);
		// The blade's two cubes use the item texture (48 vertices); the arm cube's 24 vertices are
		// drawn with the player skin instead, once in a solid and once in a translucent type.
		assertEquals(48, count(counts, "entity_translucent", "lanvirel:textures/item/ascendedtorment.png"));
		assertEquals(24, count(counts, "entity_solid", SKIN));
		assertEquals(24, count(counts, "entity_translucent", SKIN));
		Map<RenderType, Integer> third = draw(blade, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
		assertEquals(48, count(third, "entity_translucent", "lanvirel:textures/item/ascendedtorment.png"));
		// The player's arm is drawn only in first person.
		assertEquals(0, count(third, "entity_solid", SKIN));
	}

	/** Every vertex position drawn for the stack in the context, to 1/1024 of a block, sorted. */
	private static List<String> positions(ItemStack stack, ItemDisplayContext context) {
		// One BufferBuilder per render type, created the first time renderStatic asks for that
		// type; LinkedHashMap keeps the order of first use.
		Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
		// Drawn at full brightness with no overlay; the level argument is null and the seed is 0.
		Minecraft.getInstance().getItemRenderer().renderStatic(stack, context, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, new PoseStack(),
				type -> builders.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), t.format())), null, 0);
		List<String> positions = new ArrayList<>();
		for (BufferBuilder builder : builders.values()) {
			MeshData mesh = builder.build();
			// Steps 12 floats per vertex and reads the first three as x, y, z; a builder that got
			// no vertices builds a null mesh, and the loop is skipped.
			for (int i = 0; mesh != null && i < mesh.vertices().length; i += 12)
				positions.add(Math.round(mesh.vertices()[i] * 1024) + " " + Math.round(mesh.vertices()[i + 1] * 1024) + " " + Math.round(mesh.vertices()[i + 2] * 1024));
		}
		// Sorting removes any dependence on render-type or vertex order. Two contexts compare
		// equal when they have the same positions the same number of times, after rounding to
		// 1/1024 (0.5 becomes 512).
		positions.sort(null);
		return positions;
	}

	@Test
	void guiIconSitsWhereTheAnimatedDrawPutsIt() {
		ItemStack scythe = stack(LanvirelModItems.SINGULARITY_SCYTHE.get(), false);
		// In the GUI the scythe's 48 blade vertices go to the unlit GUI render type; the arm cube
		// is not drawn there.
		assertEquals(48, count(draw(scythe, ItemDisplayContext.GUI), "geckorenderer_gui_unlit", "lanvirel:textures/item/gold_scythe.png"));
		ItemStack web = stack(LanvirelModItems.COLOSSAL_WEB.get(), false);
		List<String> gui = positions(web, ItemDisplayContext.GUI);
		// 72 = 3 cubes × 6 faces × 4 vertices, so the web draws every cube in the GUI.
		assertEquals(72, gui.size());
		// Identical sorted positions mean the GUI icon gets the same transforms as the ground
		// draw.
		assertEquals(positions(web, ItemDisplayContext.GROUND), gui);
	}

	@Test
	void ascendedTormentGlowsInTheGuiAndInHand() {
		ItemStack blade = stack(LanvirelModItems.ASCENDED_TORMENT.get(), false);
		String glow = "lanvirel:textures/item/ascendedtormentglow.png";
		Map<RenderType, Integer> gui = draw(blade, ItemDisplayContext.GUI);
		Map<RenderType, Integer> hand = draw(blade, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
		// The glow layer is found by texture alone, whatever its render type, and must hold the
		// blade's 48 vertices; the map is printed if it fails.
		assertTrue(gui.keySet().stream().anyMatch(t -> String.valueOf(t.texture()).equals(glow) && gui.get(t) == 48), gui.toString());
		assertTrue(hand.keySet().stream().anyMatch(t -> String.valueOf(t.texture()).equals(glow) && hand.get(t) == 48), hand.toString());
	}

	@Test
	void enchantedBladesGetTheExtraGlintButTheWebDoesNot() {
		int scythe = count(draw(stack(LanvirelModItems.SINGULARITY_SCYTHE.get(), true), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND), "entity_glint_direct", GLINT);
		int web = count(draw(stack(LanvirelModItems.COLOSSAL_WEB.get(), true), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND), "entity_glint_direct", GLINT);
		int plain = count(draw(stack(LanvirelModItems.SINGULARITY_SCYTHE.get(), false), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND), "entity_glint_direct", GLINT);
		// The foil scythe must draw more glint vertices than the foil web, while the unenchanted
		// scythe draws none.
		assertTrue(scythe > web, scythe + " vs " + web);
		assertEquals(0, plain);
	}
}
