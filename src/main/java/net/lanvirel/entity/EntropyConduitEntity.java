/*
 * Starts on the "diabolos_decimator" texture but animates from the "entropy_conduit" set; no glow
 * texture is set.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EntropyConduitEntity extends LanvirelGeoMob {
	public EntropyConduitEntity(EntityType<EntropyConduitEntity> type, Level level) {
		super(type, level, "diabolos_decimator", "entropy_conduit");
	}
}
