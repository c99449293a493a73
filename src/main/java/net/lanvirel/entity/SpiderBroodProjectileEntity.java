/*
 * Holds one ItemStack in synced entity data so that server and client agree on the item this
 * entity shows through ItemSupplier. The stack is carried across saves under the Item key. It
 * extends plain Entity, so nothing here gives it motion or hit logic. Until setItem runs or a save
 * is loaded, the stack stays empty.
 */
package net.lanvirel.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown spider brood, drawn as the item it holds. */
public class SpiderBroodProjectileEntity extends Entity implements ItemSupplier {
	/**
	 * Synced key for the held stack; a value set on the server is sent to tracking clients.
	 */
	private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(SpiderBroodProjectileEntity.class, EntityDataSerializers.ITEM_STACK);

	public SpiderBroodProjectileEntity(EntityType<SpiderBroodProjectileEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Starts as ItemStack.EMPTY, which is what getItem returns until setItem or a loaded save
		// replaces it.
		builder.define(DATA_ITEM, ItemStack.EMPTY);
	}

	/** The stack it was thrown as; synced, so the client draws the same item. */
	@Override
	public ItemStack getItem() {
		return entityData.get(DATA_ITEM);
	}

	public void setItem(ItemStack item) {
		entityData.set(DATA_ITEM, item);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		// A save with no Item compound, as written for an empty stack, leaves the default empty
		// stack in place. registryAccess resolves the item ids.
		if (tag.contains("Item", Tag.TAG_COMPOUND))
			setItem(ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")));
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		// Empty stacks are skipped, so an empty item round-trips as no Item key and loads back as
		// EMPTY.
		if (!getItem().isEmpty())
			tag.put("Item", getItem().save(registryAccess()));
	}
}
