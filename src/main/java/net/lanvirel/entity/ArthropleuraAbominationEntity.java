/*
 * Texture and animation asset differ here: it starts on "arthropleura" but resolves animations
 * under "animation.arthropleura_head.".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArthropleuraAbominationEntity extends LanvirelGeoMob {
	public ArthropleuraAbominationEntity(EntityType<ArthropleuraAbominationEntity> type, Level level) {
		super(type, level, "arthropleura", "arthropleura_head");
	}
}
