// Stand-in for the host class net.minecraft.world.entity.ai.attributes.DefaultAttributes: base values per living type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // Only the player is preset here, unlike Minecraft, which holds defaults for every vanilla
        // living type.
        SUPPLIERS.put(EntityType.PLAYER, LivingEntity.createLivingAttributes().build());
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }

    /** Filled by EntityAttributeCreationEvent. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
