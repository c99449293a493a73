package net.lanvirel.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.lanvirel.client.animation.TotalAnimationController;
import net.lanvirel.entity.model.SpiderLarvaeModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.RawAnimation;

class EntityTest {
	@BeforeAll
	static void start() {
		StandInLoader.start();
	}

	private static Entity summon(String type, String x, String y, String z, String nbt) {
		return WorldCommands.summon(List.of(type, x, y, z, nbt));
	}

	private static <T extends Entity> T clientCopy(T entity) {
		@SuppressWarnings("unchecked")
		T copy = (T) WorldCommands.clientLevel().getEntity(entity.getId());
		return copy;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static RawAnimation play(LanvirelGeoMob entity, String controllerName) {
		AnimationController controller = (AnimationController) entity.getAnimatableInstanceCache()
				.getManagerForId(entity.getId()).getAnimationControllers().get(controllerName);
		assertInstanceOf(TotalAnimationController.class, controller);
		controller.process(new SpiderLarvaeModel(), new AnimationState(entity, 0, 0, 0, false), Map.of(), Map.of(),
				entity.tickCount, false);
		return controller.getCurrentRawAnimation();
	}

	@Test
	void requestedAnimationReachesTheControllersOnlyThroughTheClientTick() {
		SpiderLarvaeEntity server = (SpiderLarvaeEntity) summon("lanvirel:spider_larvae", "20", "0", "0", "{Animation:\"attack\"}");
		SpiderLarvaeEntity client = clientCopy(server);
		WorldCommands.tick(1);
		assertEquals(RawAnimation.begin().thenPlay("animation.spiderlarvae.attack"), play(client, "procedure"));
		assertEquals(RawAnimation.begin().thenLoop("animation.spiderlarvae.idle"), play(client, "movement"));
		assertNull(play(server, "procedure"));
	}

	@Test
	void summonNbtIsSyncedToTheClientAndSurvivesSaveAndLoad() {
		TamedTarantulaEntity server = (TamedTarantulaEntity) summon("tamed_tarantula", "30", "0", "0",
				"{Texture:\"pale\",ModelProfile:\"spiderwander\",PreviewScale:2.0f,Tint:-2130771968,ControllerBoneMask:{movement:\"leg1,leg2\"},ControllerBoneMaskChildren:{movement:0b},MovementAnimation:{\"animation.spidertarantula.walk\":1.5d}}");
		TamedTarantulaEntity client = clientCopy(server);
		assertEquals("pale", client.getTexture());
		assertEquals(2.0F, client.geckoPreviewScale());
		assertEquals(0x80FF0000, client.tintArgb());
		assertEquals("spiderwander", client.profileTexture("tarantula1"));
		assertEquals("leg1,leg2", client.controllerBoneMask("movement"));
		assertFalse(client.controllerBoneMaskChildren("movement"));
		assertTrue(client.controllerBoneMaskChildren("procedure"));
		assertEquals(1.5, client.movementAnimationMultiplier("animation.spidertarantula.walk"));
		assertTrue(Double.isNaN(client.movementAnimationMultiplier("animation.spidertarantula.idle")));

		server.load(TagParser.parseTag("{Texture:\"torn\"}"));
		assertEquals("torn", client.getTexture());
		CompoundTag saved = server.saveWithoutId(new CompoundTag());
		TamedTarantulaEntity loaded = (TamedTarantulaEntity) server.getType().create(WorldCommands.serverLevel());
		assertEquals("tarantula1", loaded.getTexture());
		loaded.load(saved);
		assertEquals(saved, loaded.saveWithoutId(new CompoundTag()));
	}

	@Test
	void wallCreatureClingsBesideAWallAndTheClientFindsTheFace() {
		WorldCommands.serverLevel().setBlock(new BlockPos(41, 2, 0), Blocks.STONE.defaultBlockState(), 3);
		WorldCommands.serverLevel().setBlock(new BlockPos(41, 3, 0), Blocks.STONE.defaultBlockState(), 3);
		SpiderReaperEntity clinging = (SpiderReaperEntity) summon("spider_reaper", "40.55", "2", "0.5", "{}");
		SpiderReaperEntity falling = (SpiderReaperEntity) summon("spider_reaper", "40.55", "2", "3.5", "{}");
		WorldCommands.tick(12);
		assertEquals(2.0, clinging.getY());
		assertEquals(0.0, falling.getY());
		SpiderReaperEntity client = clientCopy(clinging);
		assertTrue(client.isSpiderWallPoseActive());
		assertFalse(clientCopy(falling).isSpiderWallPoseActive());
		assertNull(client.syncedSpiderWallFace());
		SpiderReaperEntity.SpiderWallContact contact = client.findSpiderWallContact(null);
		assertEquals(Direction.EAST, contact.direction());
		assertEquals(0.05, contact.gap(), 1.0E-6);
	}

	@Test
	void reportedSeatHeightPlacesTheFirstRider() {
		ScorpionImpalerEntity mount = (ScorpionImpalerEntity) summon("scorpion_impaler", "50", "0", "0", "{RiderBone:\"seat\"}");
		WorldCommands.run("ride", List.of(String.valueOf(mount.getId())));
		ScorpionImpalerEntity client = clientCopy(mount);
		assertEquals("seat", client.ultimateRiderBone());
		assertSame(WorldCommands.clientLevel().getEntity(WorldCommands.serverPlayer().getId()), client.getFirstPassenger());
		client.ultimatePredictSeatHeight(Minecraft.getInstance().player, 1.5F);
		WorldCommands.tick(1);
		assertEquals(client.getY() + 1.5, client.getFirstPassenger().getY(), 1.0E-9);
		client.ultimatePredictSeatHeight(Minecraft.getInstance().player, Float.NaN);
		WorldCommands.tick(1);
		assertEquals(client.getY() + client.getBbHeight(), client.getFirstPassenger().getY(), 1.0E-9);
		WorldCommands.serverPlayer().stopRiding();
	}
}
