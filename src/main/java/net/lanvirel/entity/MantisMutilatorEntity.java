/*
 * A LanvirelMountMob, so its first rider can sit at a synced seat bone; it uses texture
 * "mantismutilator" and asset "mantis".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MantisMutilatorEntity extends LanvirelMountMob {
	public MantisMutilatorEntity(EntityType<MantisMutilatorEntity> type, Level level) {
		super(type, level, "mantismutilator", "mantis");
	}
}
