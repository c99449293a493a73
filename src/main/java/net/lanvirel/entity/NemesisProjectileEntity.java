/*
 * A LanvirelGeoMob with no added behavior; defaultTexture and asset are both "wasp_nemesis".
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class NemesisProjectileEntity extends LanvirelGeoMob {
	public NemesisProjectileEntity(EntityType<NemesisProjectileEntity> type, Level level) {
		super(type, level, "wasp_nemesis", "wasp_nemesis");
	}
}
