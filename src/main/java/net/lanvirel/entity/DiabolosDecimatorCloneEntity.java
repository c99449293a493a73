/*
 * Starts on the "diabolos_decimator_glow" texture with "diabolos" animations and, unlike
 * DiabolosDecimatorEntity, sets no glow texture.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DiabolosDecimatorCloneEntity extends LanvirelGeoMob {
	public DiabolosDecimatorCloneEntity(EntityType<DiabolosDecimatorCloneEntity> type, Level level) {
		super(type, level, "diabolos_decimator_glow", "diabolos");
	}
}
