/*
 * A LanvirelWallMob that also implements AwcEnabled; it adds no members and passes one name string
 * twice.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderBroodEntity extends LanvirelWallMob implements AwcEnabled {
	public SpiderBroodEntity(EntityType<SpiderBroodEntity> type, Level level) {
		super(type, level, "spiderbrood", "spiderbrood");
	}
}
