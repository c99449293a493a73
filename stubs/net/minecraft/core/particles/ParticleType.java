// Stand-in for the host class net.minecraft.core.particles.ParticleType: declares only what the mod uses.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is dropped here, while Minecraft keeps it.
     */
    protected ParticleType(boolean overrideLimiter) {
    }
}
