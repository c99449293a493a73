/*
 * On the client only, gives the game a provider for each of the four smoke particle types, so that
 * a spawned particle of a type is built as the matching particle class. The types are read through
 * their holders, which resolve once the particle type register has run.
 */
package net.lanvirel.init;

import net.lanvirel.client.particle.HeavyGreenSmokeParticle;
import net.lanvirel.client.particle.HeavyPurpleSmokeParticle;
import net.lanvirel.client.particle.HeavyRedSmokeParticle;
import net.lanvirel.client.particle.HeavySmokeParticle;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Pairs each particle type with its provider, fed the sprites of the type's particle definition. */
@EventBusSubscriber(modid = "lanvirel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LanvirelModParticles {
	@SubscribeEvent
	public static void registerParticles(RegisterParticleProvidersEvent event) {
		// One call per type. A type that gets no call here has no provider on the client.
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_SMOKE.get(), HeavySmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), HeavyRedSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_GREEN_SMOKE.get(), HeavyGreenSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_PURPLE_SMOKE.get(), HeavyPurpleSmokeParticle::provider);
	}
}
