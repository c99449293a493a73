// Stand-in for the host class net.neoforged.neoforge.event.tick.EntityTickEvent: declares only what the mod uses.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class EntityTickEvent extends Event {
    private final Entity entity;

    protected EntityTickEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }

    /** Posted before the entity's own tick. */
    public static class Pre extends EntityTickEvent {
        /**
         * Unlike NeoForge's Pre, this one cannot be canceled.
         */
        public Pre(Entity entity) { super(entity); }
    }
}
