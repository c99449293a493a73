// Stand-in for the host class net.minecraft.core.particles.ParticleOptions: declares only what the mod uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
