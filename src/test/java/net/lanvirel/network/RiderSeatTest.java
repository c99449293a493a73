package net.lanvirel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lanvirel.client.RiderBoneAttachment;
import net.lanvirel.client.RiderBoneRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.RenderCommands;
import net.minecraft.client.main.WorldCommands;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local player riding a Mantis Mutilator whose seat bone comes from a test pack. */
class RiderSeatTest {
	@TempDir
	static Path pack;
	private Entity mount;

	@BeforeAll
	static void start() throws Exception {
		StandInLoader.start();
		Path geo = Files.createDirectories(pack.resolve("assets/lanvirel/geo/entity"));
		Files.writeString(geo.resolve("mantis.geo.json"), """
				{"format_version":"1.12.0","minecraft:geometry":[{"description":{"identifier":"geometry.t","texture_width":32,"texture_height":32},
				"bones":[{"name":"body","pivot":[0,0,0],"cubes":[{"origin":[-4,4,-8],"size":[8,6,16],"uv":[0,0]}]},
				{"name":"seat","parent":"body","pivot":[0,14,2]}]}]}""");
		RenderCommands.addResourcePack(pack);
	}

	private ServerPlayer ride() {
		mount = WorldCommands.summon(List.of("mantis_mutilator", "0", "0", "0", "{RiderBone:\"seat\",RiderCameraFollow:1b}"));
		ServerPlayer player = WorldCommands.serverPlayer();
		player.startRiding(mount, true);
		WorldCommands.tick(1);
		return player;
	}

	@AfterEach
	void leave() {
		WorldCommands.serverPlayer().stopRiding();
		mount.discard();
		WorldCommands.tick(1);
	}

	@Test
	void riderIsDrawnAndViewsFromTheAnimatedSeat() {
		ride();
		LocalPlayer player = Minecraft.getInstance().player;
		RiderBoneAttachment.beginFrame();
		Vec3 camera = RiderBoneAttachment.cameraOffset(player, 1.0F);
		Vec3 offset = RiderBoneAttachment.renderOffset(player, 1.0F);
		assertNotNull(camera);
		// A sitting player is lowered by its hip height below the seat.
		assertEquals(camera.y - 0.7040625F * player.getScale(), offset.y, 1e-6);
		assertEquals(camera.x, offset.x, 1e-6);
		assertNull(RiderBoneAttachment.renderOffset(player.getVehicle(), 1.0F));
		RenderCommands.run("render", List.of());
		Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		assertEquals(player.position().add(camera).y, eye.y, 1e-6);
	}

	@Test
	void seatHeightReachesTheServer() {
		ServerPlayer player = ride();
		Entity clientMount = Minecraft.getInstance().player.getVehicle();
		RiderBoneRenderer renderer = (RiderBoneRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(clientMount);
		double height = renderer.ultimateSampleSeat(clientMount, 0.0F, "seat").y - clientMount.yOld;
		WorldCommands.tick(1);
		assertEquals(height, player.getY() - mount.getY(), 1e-4);
		// A height out of range means no bone seat: the rider goes back to the normal ride height.
		RiderSeatSync.apply(player, mount.getId(), 300.0F);
		WorldCommands.tick(1);
		assertNotEquals(height, player.getY() - mount.getY(), 1e-4);
	}
}
