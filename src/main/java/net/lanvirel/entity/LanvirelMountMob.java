/*
 * Gives a rideable creature two synced, saved seat settings (the seat bone name and whether the
 * rider's camera follows it) plus a reported seat height for its first passenger. The settings
 * live in synced entity data, defined as empty and false. Every save writes them, and a load reads
 * a tag back only when it is present with the right type. ultimatePredictSeatHeight stores a
 * height only for the current first passenger. positionRider uses that height only while the same
 * player is still first and the height is finite; in every other case the inherited seat applies.
 */
package net.lanvirel.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A creature whose first rider sits at a bone of its model (RiderBone, RiderCameraFollow). */
public abstract class LanvirelMountMob extends LanvirelGeoMob implements RiderBoneMount {
	private static final EntityDataAccessor<String> DATA_RIDER_BONE = SynchedEntityData.defineId(LanvirelMountMob.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<Boolean> DATA_RIDER_CAMERA_FOLLOW = SynchedEntityData.defineId(LanvirelMountMob.class, EntityDataSerializers.BOOLEAN);

	// The rider the seat height was reported for and that height above the mount; NaN is the normal seat.
	private Entity seatRider;
	private float seatHeight = Float.NaN;

	protected LanvirelMountMob(EntityType<? extends LanvirelMountMob> type, Level level, String defaultTexture, String asset) {
		super(type, level, defaultTexture, asset);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_RIDER_BONE, "");
		builder.define(DATA_RIDER_CAMERA_FOLLOW, false);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putString("RiderBone", ultimateRiderBone());
		tag.putBoolean("RiderCameraFollow", ultimateRiderCameraFollow());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A missing or wrongly typed tag leaves the current synced value, so saves without these
		// keys keep the defaults; TAG_ANY_NUMERIC accepts the byte that putBoolean writes.
		if (tag.contains("RiderBone", Tag.TAG_STRING))
			entityData.set(DATA_RIDER_BONE, tag.getString("RiderBone"));
		if (tag.contains("RiderCameraFollow", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_RIDER_CAMERA_FOLLOW, tag.getBoolean("RiderCameraFollow"));
	}

	@Override
	public boolean ultimateRiderCameraFollow() {
		return entityData.get(DATA_RIDER_CAMERA_FOLLOW);
	}

	@Override
	public String ultimateRiderBone() {
		return entityData.get(DATA_RIDER_BONE);
	}

	/** Kept only for the first passenger; a non-finite height returns it to the normal seat. */
	@Override
	public void ultimatePredictSeatHeight(Player player, float height) {
		// Reports for anyone but the first passenger are dropped, so a second rider cannot move
		// the seat.
		if (player == null || getFirstPassenger() != player)
			return;
		seatRider = player;
		// Infinite or NaN input collapses to NaN, which positionRider treats as no override.
		seatHeight = Float.isFinite(height) ? height : Float.NaN;
	}

	@Override
	public void positionRider(Entity passenger) {
		// All three checks run on every call because the passengers may have changed since the
		// height was stored. For example, seatHeight 1.5 on a mount at Y 64 puts the rider at Y
		// 65.5 with the mount's X and Z.
		if (passenger == seatRider && passenger == getFirstPassenger() && Float.isFinite(seatHeight))
			passenger.setPos(getX(), getY() + seatHeight, getZ());
		else
			super.positionRider(passenger);
	}
}
