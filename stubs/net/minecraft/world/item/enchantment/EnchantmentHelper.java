// Stand-in for the host class net.minecraft.world.item.enchantment.EnchantmentHelper: declares only what the mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The enchantment effects of a weapon on the entity a hit is aimed at. A stack keeps its enchantment levels by
 * name in its custom data under "Enchantments". The effects act on living targets only (the stand-in has no
 * creature categories, so smite counts every living creature); any other entity gets none.
 */
public class EnchantmentHelper {
    private static int getItemEnchantmentLevel(String enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound("Enchantments").getInt(enchantment);
    }

    /** Returns the stack with the enchantment set to this level. */
    public static ItemStack enchant(ItemStack stack, String enchantment, int level) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag enchantments = tag.getCompound("Enchantments");
        enchantments.putInt(enchantment, level);
        tag.put("Enchantments", enchantments);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** Smite adds 2.5 damage per level against a living target. */
    public static float modifyDamage(ItemStack weapon, Entity target, float damage) {
        return target instanceof LivingEntity ? damage + 2.5F * getItemEnchantmentLevel("smite", weapon) : damage;
    }

    /** Knockback adds its level to the knockback of a hit on a living target. */
    public static float modifyKnockback(ItemStack weapon, Entity target, float knockback) {
        return target instanceof LivingEntity ? knockback + getItemEnchantmentLevel("knockback", weapon) : knockback;
    }

    /** After the hit, fire aspect sets a living target on fire for 4 seconds per level. */
    public static void doPostAttackEffectsWithItemSource(Entity target, ItemStack weapon) {
        int fireAspect = getItemEnchantmentLevel("fire_aspect", weapon);
        if (fireAspect > 0 && target instanceof LivingEntity) target.setRemainingFireTicks(fireAspect * 80);
    }
}
