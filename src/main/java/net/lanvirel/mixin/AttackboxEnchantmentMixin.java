/*
 * Redirects enchantment damage, knockback and post-attack effects from an attackbox part to its
 * parent entity, so they act on the owning entity.
 */
package net.lanvirel.mixin;

import net.lanvirel.entity.AttackboxDimensions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(EnchantmentHelper.class)
public abstract class AttackboxEnchantmentMixin {
    @ModifyVariable(method = {"modifyDamage", "modifyKnockback", "doPostAttackEffectsWithItemSource"}, at = @At("HEAD"), argsOnly = true)
    private static Entity geckoRendererUseLivingEnchantmentTarget(Entity target) {
        // A part without a parent, and every other entity, passes through unchanged.
        return target instanceof AttackboxDimensions.Part part && part.attackboxParent() != null ? part.attackboxParent() : target;
    }
}
