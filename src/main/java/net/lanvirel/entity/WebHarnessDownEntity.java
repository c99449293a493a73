/*
 * A bare Mob subtype like WebHarnessEntity; it defines only a constructor and relies on Mob for
 * everything else.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WebHarnessDownEntity extends Mob {
	public WebHarnessDownEntity(EntityType<WebHarnessDownEntity> type, Level level) {
		super(type, level);
	}
}
