/*
 * A LanvirelGeoMob sharing its second argument with SpiderMothDwellerEntity and
 * TormentorVoidlasherSummonEntity; its first string is its own.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VoidlasherShadowCloneEntity extends LanvirelGeoMob {
	public VoidlasherShadowCloneEntity(EntityType<VoidlasherShadowCloneEntity> type, Level level) {
		super(type, level, "draconicvoidlasherlowhealth", "draconicvoidlasher");
	}
}
