/*
 * Registers four particle types that take no parameters under the mod's namespace. Passing false
 * to each SimpleParticleType leaves it under the client's normal particle limits.
 */
package net.lanvirel.init;

import net.lanvirel.LanvirelMod;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LanvirelModParticleTypes {
	/**
	 * LanvirelModParticles pairs each of these holders with a client-side provider, so a type
	 * added here needs a matching entry there.
	 */
	public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, LanvirelMod.MODID);
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_SMOKE = REGISTRY.register("heavy_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_RED_SMOKE = REGISTRY.register("heavy_red_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_GREEN_SMOKE = REGISTRY.register("heavy_green_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_PURPLE_SMOKE = REGISTRY.register("heavy_purple_smoke", () -> new SimpleParticleType(false));
}
