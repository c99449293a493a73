package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;

/** Attackboxes: separate hit targets that stand for a parent entity. */
public interface AttackboxDimensions {
	/** An attackbox entity; hits on it count for its parent. */
	interface Part {
		/** Null when the part has no parent. */
		Entity attackboxParent();
	}
}
