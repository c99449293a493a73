/*
 * Shares its first name string with SpiderChaserHallucination3Entity and its second with
 * TORMENTOREntity, and adds no behavior.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorCaterpillarEntity extends LanvirelGeoMob {
	public TormentorCaterpillarEntity(EntityType<TormentorCaterpillarEntity> type, Level level) {
		super(type, level, "black", "maggot");
	}
}
