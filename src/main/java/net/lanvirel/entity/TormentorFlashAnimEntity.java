/*
 * A LanvirelGeoMob passing two distinct name strings to its base constructor, with no fields or
 * overrides.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TormentorFlashAnimEntity extends LanvirelGeoMob {
	public TormentorFlashAnimEntity(EntityType<TormentorFlashAnimEntity> type, Level level) {
		super(type, level, "tormentor2", "tormentor_flash_anim");
	}
}
