/*
 * Teleports an entity to the second waypoint stored on a held Warp Wayfinder, sharing the same
 * track_warp_cooldown gate as the first-waypoint procedure. While that value is above zero, a
 * player is only told the item is cooling down. Otherwise the main hand wins over the off hand,
 * target_2_x/y/z are read from that stack's custom data, and the entity is moved.
 * track_warp_cooldown is then set to 12000 and a 20-tick item cooldown is added.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class Coord2tpProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).track_warp_cooldown > 0) {
			// The overlay message is sent only when running server-side; clients calling this path
			// get no notice.
			if (entity instanceof Player _player && !_player.level().isClientSide())
				_player.displayClientMessage(Component.literal("Cannot teleport while the item is cooling down"), true);
		} else if (((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get())) {
			{
				Entity _ent = entity;
				// Absent keys yield 0, so a Wayfinder without a second waypoint sends the entity
				// to (0.5, 1, 0.5). The offsets center it on the block and raise it one unit; a
				// stored (-7, 70, 12) becomes (-6.5, 71, 12.5).
				double _x = (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_2_x") + 0.5;
				double _y = (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_2_y") + 1;
				double _z = (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_2_z") + 0.5;
				_ent.teleportTo(_x, _y, _z);
				if (_ent instanceof ServerPlayer _serverPlayer) {
					// The extra connection teleport keeps a server player's client in step with
					// the new position and leaves yaw and pitch unchanged.
					_serverPlayer.connection.teleport(_x, _y, _z, _ent.getYRot(), _ent.getXRot());
				}
			}
			if (entity instanceof Player _player && !_player.level().isClientSide())
				_player.displayClientMessage(Component.literal("Successfully teleported to waypoint 2"), true);
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				// Setting 12000 here also blocks the first-waypoint procedure, because both read
				// and write the same track_warp_cooldown field.
				_vars.track_warp_cooldown = 12000;
				_vars.markSyncDirty();
			}
			if (entity instanceof Player _player)
				_player.getCooldowns().addCooldown(LanvirelModItems.WARP_WAYFINDER.get(), 20);
		} else if (((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get())) {
			{
				Entity _ent = entity;
				double _x = (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_2_x") + 0.5;
				double _y = (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_2_y") + 1;
				double _z = (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_2_z") + 0.5;
				_ent.teleportTo(_x, _y, _z);
				if (_ent instanceof ServerPlayer _serverPlayer) {
					_serverPlayer.connection.teleport(_x, _y, _z, _ent.getYRot(), _ent.getXRot());
				}
			}
			if (entity instanceof Player _player && !_player.level().isClientSide())
				_player.displayClientMessage(Component.literal("Successfully teleported to waypoint 2"), true);
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.track_warp_cooldown = 12000;
				_vars.markSyncDirty();
			}
			if (entity instanceof Player _player)
				_player.getCooldowns().addCooldown(LanvirelModItems.WARP_WAYFINDER.get(), 20);
		}
	}
}
