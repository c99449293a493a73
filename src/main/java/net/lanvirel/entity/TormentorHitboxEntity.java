package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class TormentorHitboxEntity extends Mob {
	public TormentorHitboxEntity(EntityType<TormentorHitboxEntity> type, Level level) {
		super(type, level);
	}
}
