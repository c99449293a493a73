/*
 * Identical constructor arguments to DraconicCloneEntity: texture "draconicvoidlasherpower" and
 * animation asset "draconicvoidlasher".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DraconicFlyStalkEntity extends LanvirelGeoMob {
	public DraconicFlyStalkEntity(EntityType<DraconicFlyStalkEntity> type, Level level) {
		super(type, level, "draconicvoidlasherpower", "draconicvoidlasher");
	}
}
