/*
 * Starts on "draconicvoidlasherpower" with animations under "animation.draconicvoidlasher.", the
 * same arguments DraconicFlyStalkEntity passes.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DraconicCloneEntity extends LanvirelGeoMob {
	public DraconicCloneEntity(EntityType<DraconicCloneEntity> type, Level level) {
		super(type, level, "draconicvoidlasherpower", "draconicvoidlasher");
	}
}
