// Stand-in for the host class net.neoforged.neoforge.client.event.EntityRenderersEvent: declares only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.function.Supplier;
import net.neoforged.bus.api.Event;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.EntityType;

public abstract class EntityRenderersEvent extends Event {
    /** Renderer providers, kept by EntityRenderers for the entity render dispatcher. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public RegisterRenderers() {
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            EntityRenderers.register(type, provider);
        }
    }

    /** Layer definitions, kept by EntityModelSet for bakeLayer. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        public RegisterLayerDefinitions() {
        }

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
            EntityModelSet.register(layer, definition);
        }
    }
}
