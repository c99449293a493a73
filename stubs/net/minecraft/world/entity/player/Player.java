// Stand-in for the host class net.minecraft.world.entity.player.Player: declares only what the mod uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** Messages shown to this player, action-bar ones included, in order. */
    public final List<Component> messages = new ArrayList<>();

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    @Override
    public ItemStack getMainHandItem() { return mainHand; }

    @Override
    public ItemStack getOffhandItem() { return offHand; }

    public boolean isLocalPlayer() { return false; }

    /**
     * A melee hit with the main-hand weapon (6 damage): the weapon's enchantments modify the damage and the
     * knockback (half a block a tick per point, away from the player) against the target, then add their effects.
     */
    public void attack(Entity target) {
        ItemStack weapon = getMainHandItem();
        float damage = EnchantmentHelper.modifyDamage(weapon, target, 6.0F);
        float knockback = EnchantmentHelper.modifyKnockback(weapon, target, 0.0F);
        if (target instanceof LivingEntity living) {
            living.setHealth(living.getHealth() - damage);
            double yaw = Math.toRadians(getYRot());
            living.setDeltaMovement(living.getDeltaMovement().add(-Math.sin(yaw) * knockback * 0.5, 0, Math.cos(yaw) * knockback * 0.5));
        }
        EnchantmentHelper.doPostAttackEffectsWithItemSource(target, weapon);
    }
}
