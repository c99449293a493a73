/*
 * Teleports an entity to the first waypoint stored on a held Warp Wayfinder and then puts the warp
 * cooldown on it. If the entity's track_warp_cooldown is above zero, a player only gets a notice.
 * Otherwise the main hand is checked before the off hand, and the first hand holding the item
 * supplies target_1_x/y/z from its custom data. Both hand branches teleport, send a message, set
 * track_warp_cooldown to 12000 and add a 20-tick item cooldown; they differ only in the order of
 * the last two steps.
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

public class Coord1tpProcedure {
	public static void execute(Entity entity) {
		if (entity == null)
			return;
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).track_warp_cooldown > 0) {
			// The action-bar notice (overlay flag true) is sent only from the server side; a
			// client-side call shows nothing.
			if (entity instanceof Player _player && !_player.level().isClientSide())
				_player.displayClientMessage(Component.literal("Cannot teleport while the item is cooling down"), true);
		} else if (((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get())) {
			{
				Entity _ent = entity;
				// A missing tag reads as 0 from the copied tag, so an unset waypoint lands at
				// (0.5, 1, 0.5). The +0.5 offsets center the entity on the block and +1 puts it
				// above it; a stored (10, 64, -3) gives (10.5, 65, -2.5).
				double _x = (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_1_x") + 0.5;
				double _y = (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_1_y") + 1;
				double _z = (entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_1_z") + 0.5;
				_ent.teleportTo(_x, _y, _z);
				if (_ent instanceof ServerPlayer _serverPlayer) {
					// For a server player, the connection teleport is also sent so the client
					// moves to the new position, keeping its current yaw and pitch.
					_serverPlayer.connection.teleport(_x, _y, _z, _ent.getYRot(), _ent.getXRot());
				}
			}
			if (entity instanceof Player _player && !_player.level().isClientSide())
				_player.displayClientMessage(Component.literal("Successfully teleported to waypoint 1"), true);
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				// Once this is above zero, the first branch refuses every later call until
				// something else lowers it, since this procedure never decreases it.
				_vars.track_warp_cooldown = 12000;
				_vars.markSyncDirty();
			}
			if (entity instanceof Player _player)
				_player.getCooldowns().addCooldown(LanvirelModItems.WARP_WAYFINDER.get(), 20);
		} else if (((entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.WARP_WAYFINDER.get())) {
			{
				Entity _ent = entity;
				double _x = (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_1_x") + 0.5;
				double _y = (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_1_y") + 1;
				double _z = (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble("target_1_z") + 0.5;
				_ent.teleportTo(_x, _y, _z);
				if (_ent instanceof ServerPlayer _serverPlayer) {
					_serverPlayer.connection.teleport(_x, _y, _z, _ent.getYRot(), _ent.getXRot());
				}
			}
			if (entity instanceof Player _player && !_player.level().isClientSide())
				_player.displayClientMessage(Component.literal("Successfully teleported to waypoint 1"), true);
			if (entity instanceof Player _player)
				_player.getCooldowns().addCooldown(LanvirelModItems.WARP_WAYFINDER.get(), 20);
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.track_warp_cooldown = 12000;
				_vars.markSyncDirty();
			}
		}
	}
}
