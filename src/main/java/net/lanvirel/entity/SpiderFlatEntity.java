/*
 * A LanvirelWallMob also implementing AwcEnabled, passing one name string for both constructor
 * arguments and nothing more.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SpiderFlatEntity extends LanvirelWallMob implements AwcEnabled {
	public SpiderFlatEntity(EntityType<SpiderFlatEntity> type, Level level) {
		super(type, level, "spiderflat", "spiderflat");
	}
}
