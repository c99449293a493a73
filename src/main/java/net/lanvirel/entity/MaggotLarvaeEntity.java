/*
 * A LanvirelGeoMob with no added behavior, using defaultTexture "maggotlayerstransparent" and
 * asset "maggot".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MaggotLarvaeEntity extends LanvirelGeoMob {
	public MaggotLarvaeEntity(EntityType<MaggotLarvaeEntity> type, Level level) {
		super(type, level, "maggotlayerstransparent", "maggot");
	}
}
