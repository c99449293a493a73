package net.lanvirel.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A thrown spider brood: flies on the server with drag and gravity, is drawn as the item it holds, and breaks on impact. */
public class SpiderBroodProjectileEntity extends Entity implements ItemSupplier {
	private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(SpiderBroodProjectileEntity.class, EntityDataSerializers.ITEM_STACK);

	public SpiderBroodProjectileEntity(EntityType<SpiderBroodProjectileEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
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
	public void tick() {
		super.tick();
		// The client copy follows the positions the server sends.
		if (level().isClientSide())
			return;
		Vec3 motion = getDeltaMovement();
		move(MoverType.SELF, motion);
		if (horizontalCollision || verticalCollision) {
			discard();
			return;
		}
		setDeltaMovement(motion.scale(0.99).add(0, isNoGravity() ? 0 : -0.03, 0));
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}
}
