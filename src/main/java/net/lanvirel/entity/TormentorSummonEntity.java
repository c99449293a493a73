/*
 * The only class here that calls setGlowTexture after the base constructor, so it supplies a glow
 * name beyond the usual two strings.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorSummonEntity extends LanvirelGeoMob {
	public TormentorSummonEntity(EntityType<TormentorSummonEntity> type, Level level) {
		super(type, level, "tormentorsummon", "tormentor");
		setGlowTexture("torment_neutron_sphere");
	}
}
