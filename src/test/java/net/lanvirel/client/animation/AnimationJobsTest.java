/*
 * Exercises GeckoLib controller behaviour on a spider larva whose geometry and animations come
 * from a temporary pack written before the tests. summon places a larva on the server, ticks once,
 * and returns the client copy; pose runs the renderer's geckoRendererBones at a partial tick and
 * reads one bone from the model. NBT keys such as Animation, ControllerBoneMask,
 * ControllerBoneMaskChildren and MovementAnimation drive the procedure and movement controllers.
 * CurrentAnimationSupport reports what each controller is playing.
 */
package net.lanvirel.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.lanvirel.client.renderer.CurrentAnimationSupport;
import net.lanvirel.client.renderer.SpiderLarvaeRenderer;
import net.lanvirel.entity.SpiderLarvaeEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.nbt.TagParser;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.cache.object.GeoBone;

/** Controller masks, the movement clock, clearing and the current animation name, on a larva from a test pack. */
class AnimationJobsTest {
	/**
	 * The attack's 90-degree turn about x is read back from the bone as minus this many radians.
	 */
	private static final float QUARTER_TURN = (float) (Math.PI / 2);

	@TempDir
	static Path pack;
	static SpiderLarvaeRenderer renderer;

	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		Path assets = pack.resolve("assets/lanvirel");
		Files.createDirectories(assets.resolve("geo/entity"));
		Files.createDirectories(assets.resolve("animations/entity"));
		// Three bones with no cubes: body at the origin, with head and leg as its children, so
		// only their poses matter.
		Files.writeString(assets.resolve("geo/entity/spiderlarvae.geo.json"), """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":16,"texture_height":16},
				"bones":[{"name":"body","pivot":[0,0,0]},{"name":"head","parent":"body","pivot":[0,2,-3]},{"name":"leg","parent":"body","pivot":[1,1,0]}]}]}""");
		// Idle: head held 5 px up, body 1 px up, leg rising 1 px a tick. Attack: head turned, body 7 px up.
		Files.writeString(assets.resolve("animations/entity/spiderlarvae.animation.json"), """
				{"animations":{"animation.spiderlarvae.idle":{"loop":true,"animation_length":1,"bones":{"head":{"position":[0,5,0]},
				"body":{"position":[0,1,0]},"leg":{"position":{"0":[0,0,0],"1":[0,20,0]}}}},
				"animation.spiderlarvae.attack":{"animation_length":0.25,"bones":{"head":{"rotation":[90,0,0]},"body":{"position":[0,7,0]}}}}}""");
		RenderCommands.addResourcePack(pack);
		// One renderer, and so one model, is shared by every larva; a bone read is only valid
		// right after its own pose call.
		renderer = (SpiderLarvaeRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(summon("{}"));
	}

	/** The client copy of a new larva, after one client tick has handed it its requested animation. */
	private static SpiderLarvaeEntity summon(String nbt) {
		var server = WorldCommands.summon(List.of("spider_larvae", "0", "60", "0", nbt));
		WorldCommands.tick(1);
		// The client copy is found by the server entity's id and cast, so an entity of another
		// type would throw ClassCastException.
		return (SpiderLarvaeEntity) Minecraft.getInstance().level.getEntity(server.getId());
	}

	/** Animates the larva's model at the partial tick, as the bone frames do, and returns one bone. */
	private static GeoBone pose(SpiderLarvaeEntity larva, float partialTick, String bone) {
		renderer.geckoRendererBones(larva, partialTick);
		return renderer.getGeoModel().getBone(bone).orElseThrow();
	}

	@Test
	void boneMaskLimitsAControllerToItsBones() {
		// Unmasked, the attack turns the head and moves the body; the idle's head offset stays.
		SpiderLarvaeEntity free = summon("{Animation:\"attack\"}");
		// The head's rotation comes from the attack and its y of 5 from the idle; the body's 7 is
		// the attack's value taking over from the idle's 1.
		assertEquals(-QUARTER_TURN, pose(free, 0, "head").getRotX(), 1e-5);
		assertEquals(5, pose(free, 0, "head").getPosY());
		assertEquals(7, pose(free, 0, "body").getPosY());
		// Masked to the head, the attack owns the head (its empty channels zeroed) and leaves the body.
		SpiderLarvaeEntity head = summon("{Animation:\"attack\",ControllerBoneMask:{procedure:\"tail, head ;\"}}");
		assertEquals(-QUARTER_TURN, pose(head, 0, "head").getRotX(), 1e-5);
		assertEquals(0, pose(head, 0, "head").getPosY());
		// The body keeps the idle's 1 px, because the attack's 7 px lies outside the mask.
		assertEquals(1, pose(head, 0, "body").getPosY());
		// A mask on the body covers its children unless told not to.
		assertEquals(-QUARTER_TURN, pose(summon("{Animation:\"attack\",ControllerBoneMask:{procedure:\"body\"}}"), 0, "head").getRotX(), 1e-5);
		SpiderLarvaeEntity bodyOnly = summon("{Animation:\"attack\",ControllerBoneMask:{procedure:\"body\"},ControllerBoneMaskChildren:{procedure:0b}}");
		// With children excluded, the head gets none of the attack's rotation, while the body
		// still gets its 7 px.
		assertEquals(0, pose(bodyOnly, 0, "head").getRotX(), 1e-6);
		assertEquals(7, pose(bodyOnly, 0, "body").getPosY());
	}

	@Test
	void movementMultiplierScalesTheAnimationClock() {
		// The idle's leg goes from 0 to 20 px over one second (20 ticks), so 1 px per tick;
		// MovementAnimation keys its multiplier by the full animation name.
		SpiderLarvaeEntity fast = summon("{MovementAnimation:{\"animation.spiderlarvae.idle\":2.0d}}");
		SpiderLarvaeEntity plain = summon("{}");
		// Each larva is first posed at partial tick 0, and the half-tick reads below are compared
		// against that start.
		pose(fast, 0, "leg");
		pose(plain, 0, "leg");
		// Half a tick into the idle: 0.5 px at normal speed, 1 px at twice the speed.
		assertEquals(0.5, pose(plain, 0.5f, "leg").getPosY(), 1e-5);
		assertEquals(1, pose(fast, 0.5f, "leg").getPosY(), 1e-5);
	}

	@Test
	void aRepeatedRequestPlaysTheOverrideAgain() throws Exception {
		SpiderLarvaeEntity larva = summon("{Animation:\"attack\"}");
		var server = WorldCommands.serverLevel().getEntity(larva.getId());
		assertEquals(-QUARTER_TURN, pose(larva, 0, "head").getRotX(), 1e-5);
		// Loading an empty Animation on the server clears the request; after one tick the client
		// head is back at rotation 0.
		server.load(TagParser.parseTag("{Animation:\"\"}"));
		WorldCommands.tick(1);
		assertEquals(0, pose(larva, 0, "head").getRotX(), 1e-6);
		// The same animation again starts over, since the controller is cleared first.
		server.load(TagParser.parseTag("{Animation:\"attack\"}"));
		WorldCommands.tick(1);
		// The head turns again, which shows a repeated name is played anew rather than ignored.
		assertEquals(-QUARTER_TURN, pose(larva, 0, "head").getRotX(), 1e-5);
	}

	@Test
	void currentAnimationNamesWhatAControllerPlays() throws Exception {
		SpiderLarvaeEntity larva = summon("{Animation:\"attack\"}");
		pose(larva, 0, "head");
		// The controller name matches despite its surrounding spaces, and a controller the larva
		// does not have yields an empty string.
		assertEquals("animation.spiderlarvae.attack", CurrentAnimationSupport.animation(larva, " procedure "));
		assertEquals("animation.spiderlarvae.idle", CurrentAnimationSupport.animation(larva, "movement"));
		assertEquals("", CurrentAnimationSupport.animation(larva, "tail"));
		// The server copy, and a call made from another thread, both get an empty string even
		// while the attack is playing on the client.
		assertEquals("", CurrentAnimationSupport.animation(WorldCommands.serverLevel().getEntity(larva.getId()), "procedure"));
		assertEquals("", CompletableFuture.supplyAsync(() -> CurrentAnimationSupport.animation(larva, "procedure")).get());
		// Six ticks on, the five-tick attack is over and its controller stopped.
		WorldCommands.tick(6);
		// The larva is posed again before the query, as in the first check, so the reading
		// reflects the six ticks that passed.
		pose(larva, 0, "head");
		assertEquals("", CurrentAnimationSupport.animation(larva, "procedure"));
	}
}
