/*
 * Links this hitbox to its parent creature through two fields: a synced runtime id, and a UUID
 * that is kept from a save until the server can resolve it. attackboxParent does that resolving on
 * every call, so saving and later lookups both see the newest link.
 */
package net.lanvirel.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * An invisible hit target that stands for the creature named by its AttackboxParent: an id when summoned, the
 * parent's UUID once saved, since ids change when the world loads again.
 */
public class TormentorHitboxEntity extends Mob implements AttackboxDimensions.Part {
	/**
	 * The parent's runtime entity id, or -1 for none; it is synced, so the client resolves the
	 * same parent by id.
	 */
	private static final EntityDataAccessor<Integer> DATA_PARENT = SynchedEntityData.defineId(TormentorHitboxEntity.class, EntityDataSerializers.INT);
	private UUID parentUuid;

	public TormentorHitboxEntity(EntityType<TormentorHitboxEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_PARENT, -1);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		Entity parent = attackboxParent();
		// A parent that has not been found yet keeps its pending UUID, so saving before it loads
		// does not drop the link.
		UUID uuid = parent == null ? parentUuid : parent.getUUID();
		if (uuid != null)
			tag.putUUID("AttackboxParent", uuid);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A UUID comes from a save; a plain number is a summon-time entity id and is used as
		// given.
		if (tag.hasUUID("AttackboxParent"))
			parentUuid = tag.getUUID("AttackboxParent");
		else if (tag.contains("AttackboxParent", Tag.TAG_ANY_NUMERIC))
			entityData.set(DATA_PARENT, tag.getInt("AttackboxParent"));
	}

	@Override
	public Entity attackboxParent() {
		// Only a ServerLevel is searched by UUID; until the parent has loaded, the UUID stays
		// pending and the stored id, -1 by default, decides the result.
		Entity loaded = parentUuid != null && level() instanceof ServerLevel server ? server.getEntity(parentUuid) : null;
		if (loaded != null) {
			entityData.set(DATA_PARENT, loaded.getId());
			// Clearing the UUID lets later calls skip the lookup and use the synced id alone.
			parentUuid = null;
		}
		int id = entityData.get(DATA_PARENT);
		return id < 0 ? null : level().getEntity(id);
	}
}
