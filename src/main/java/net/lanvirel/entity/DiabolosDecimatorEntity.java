/*
 * Also sets GlowTexture, which getDynamicGlowResource turns into
 * lanvirel:textures/entities/diabolos_glow.png unless loaded data replaces it.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DiabolosDecimatorEntity extends LanvirelGeoMob {
	public DiabolosDecimatorEntity(EntityType<DiabolosDecimatorEntity> type, Level level) {
		super(type, level, "diabolos_decimator", "diabolos");
		setGlowTexture("diabolos_glow");
	}
}
