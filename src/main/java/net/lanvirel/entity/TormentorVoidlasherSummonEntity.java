/*
 * A LanvirelGeoMob whose second name string is the one SpiderMothDwellerEntity passes for both of
 * its arguments.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorVoidlasherSummonEntity extends LanvirelGeoMob {
	public TormentorVoidlasherSummonEntity(EntityType<TormentorVoidlasherSummonEntity> type, Level level) {
		super(type, level, "tormentlasher", "draconicvoidlasher");
	}
}
