// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderDispatcher: declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Holds one renderer per entity type, built from the registered providers on the first use after
 * a reload or a new registration, plus the player renderer.
 */
public class EntityRenderDispatcher {
    private final ItemRenderer itemRenderer;
    private final EntityModelSet modelSet = new EntityModelSet();
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private PlayerRenderer playerRenderer;
    private int builtVersion = -1;

    public EntityRenderDispatcher(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    /** Rebuilds every renderer, as a resource reload does, when a provider was registered since the last build. */
    private void ensureBuilt() {
        if (builtVersion == EntityRenderers.version()) return;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer, modelSet);
        builtVersion = EntityRenderers.version();
        renderers = EntityRenderers.createEntityRenderers(context);
        // Only the wide-armed player renderer is built, so every player gets it; Minecraft keeps
        // one renderer per skin model and gives slim skins the slim one.
        playerRenderer = new PlayerRenderer(context, false);
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        ensureBuilt();
        return renderers;
    }

    /** Null when no renderer was registered for the entity's type. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        ensureBuilt();
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Draws the entity with its renderer at (x, y, z) from the camera, shifted by the renderer's offset. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        // Only the renderer's own drawing happens here; Minecraft's dispatcher also draws the
        // entity's shadow and its flames while burning.
        renderer.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.popPose();
    }
}
