package net.lanvirel.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

/** One attackbox of a creature: a separate hit target at the creature that stands for it. It is never saved. */
public class AttackboxPart extends Entity implements AttackboxDimensions.Part {
	private final Entity parent;

	public AttackboxPart(Entity parent) {
		super(parent.getType(), parent.level());
		this.parent = parent;
		moveTo(parent.getX(), parent.getY(), parent.getZ(), parent.getYRot(), parent.getXRot());
	}

	@Override
	public Entity attackboxParent() {
		return parent;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}
}
