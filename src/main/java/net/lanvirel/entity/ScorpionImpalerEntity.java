/*
 * A LanvirelMountMob whose first rider can sit at a synced seat bone; its texture and asset are
 * both "scorpion_impaler".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ScorpionImpalerEntity extends LanvirelMountMob {
	public ScorpionImpalerEntity(EntityType<ScorpionImpalerEntity> type, Level level) {
		super(type, level, "scorpion_impaler", "scorpion_impaler");
	}
}
