/*
 * A LanvirelGeoMob passing one name string twice; VoidlasherShadowCloneEntity and
 * TormentorVoidlasherSummonEntity reuse it as their second argument.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderMothDwellerEntity extends LanvirelGeoMob {
	public SpiderMothDwellerEntity(EntityType<SpiderMothDwellerEntity> type, Level level) {
		super(type, level, "draconicvoidlasher", "draconicvoidlasher");
	}
}
