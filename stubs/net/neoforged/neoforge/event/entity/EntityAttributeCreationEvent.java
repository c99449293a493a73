// Stand-in for the host class net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent: default attributes.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus; what listeners put becomes the types' default attributes. */
public class EntityAttributeCreationEvent extends Event {
    public EntityAttributeCreationEvent() {}

    /**
     * Unlike NeoForge, putting a type twice does not throw.
     */
    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        DefaultAttributes.put(type, supplier);
    }
}
