/*
 * Shares the "diabolos" animation set but defaults to the "diabolos_dark" texture, with no glow
 * texture set.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DiabolosShadowCloneEntity extends LanvirelGeoMob {
	public DiabolosShadowCloneEntity(EntityType<DiabolosShadowCloneEntity> type, Level level) {
		super(type, level, "diabolos_dark", "diabolos");
	}
}
