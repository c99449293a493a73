/*
 * A plain Mob subtype with no overrides; its behavior is whatever vanilla Mob and its EntityType
 * supply.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WebHarnessEntity extends Mob {
	public WebHarnessEntity(EntityType<WebHarnessEntity> type, Level level) {
		super(type, level);
	}
}
