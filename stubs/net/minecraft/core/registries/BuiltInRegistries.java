// Stand-in for the host class net.minecraft.core.registries.BuiltInRegistries: declares only what the mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    /**
     * Only the player type is registered; Minecraft fills these registries with all vanilla
     * entries.
     */
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>();
    public static final DefaultedRegistry<ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>();

    static {
        ((MappedRegistry<EntityType<?>>) ENTITY_TYPE).register(ResourceLocation.parse("minecraft:player"), EntityType.PLAYER);
    }
}
