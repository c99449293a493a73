/*
 * A LanvirelGeoMob with no added behavior, using defaultTexture "scorpioidchaser" with the
 * "scorpioidbloodluster" asset that the other Scorpioid classes pass.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpioidChaserHallucinationEntity extends LanvirelGeoMob {
	public ScorpioidChaserHallucinationEntity(EntityType<ScorpioidChaserHallucinationEntity> type, Level level) {
		super(type, level, "scorpioidchaser", "scorpioidbloodluster");
	}
}
