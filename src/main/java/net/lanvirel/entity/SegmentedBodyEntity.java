/*
 * A LanvirelGeoMob with no added behavior; defaultTexture and asset are both "arthropleura".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SegmentedBodyEntity extends LanvirelGeoMob {
	public SegmentedBodyEntity(EntityType<SegmentedBodyEntity> type, Level level) {
		super(type, level, "arthropleura", "arthropleura");
	}
}
