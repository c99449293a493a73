/*
 * Creates smoke particles through the particle engine's registered providers, ticks them by hand
 * and draws them against the main camera. It checks their lifetime, size, alpha and how many
 * vertices each draw emits.
 */
package net.lanvirel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The smoke particles spawned through their registered providers and drawn from the main camera. */
class ParticleTest {
	@BeforeAll
	static void start() {
		// The loader must run before the providers and the Minecraft instance are used.
		StandInLoader.start();
	}

	private static Particle spawn(SimpleParticleType type, int ticks) {
		// Spawned at 0, 1, 2 with zero velocity.
		Particle particle = Minecraft.getInstance().particleEngine.createParticle(type, 0, 1, 2, 0, 0, 0);
		for (int i = 0; i < ticks; i++)
			particle.tick();
		return particle;
	}

	private static int draw(Particle particle, float partialTick) {
		// Begins a buffer for the particle's own render type; the vertex count then shows how many
		// vertices this single render wrote, where 4 is one quad.
		BufferBuilder buffer = particle.getRenderType().begin(Tesselator.getInstance(), Minecraft.getInstance().getTextureManager());
		particle.render(buffer, Minecraft.getInstance().gameRenderer.getMainCamera(), partialTick);
		return buffer.vertexCount();
	}

	@Test
	void heavySmokeFadesAfterSixtyPercentOfItsLife() {
		Particle smoke = spawn(LanvirelModParticleTypes.HEAVY_SMOKE.get(), 6);
		// Six of eight ticks have passed.
		assertEquals(8, smoke.getLifetime());
		float size = ((SingleQuadParticle) smoke).getQuadSize(0);
		assertTrue(size >= 2.0F && size <= 4.0F, "size " + size);
		assertEquals(4, draw(smoke, 0.4F));
		// Alpha is read after a draw, which is where the partial tick is supplied: 6.4 of 8 ticks
		// is 80% of the life, halfway between 60% and the end, and alpha is 0.5.
		assertEquals(0.5F, smoke.getAlpha(), 1e-5);
		((ExtraOrientedParticle.Facing) smoke).extraTriggersSetFacing(30, 10, 0);
		// A facing draws a fixed quad from both sides.
		assertEquals(8, draw(smoke, 0.0F));
		// 6 + 3 = 9 ticks exceeds the lifetime of 8, so the particle is no longer alive.
		for (int i = 0; i < 3; i++)
			smoke.tick();
		assertFalse(smoke.isAlive());
	}

	@Test
	void colouredSmokeNeverFades() {
		for (SimpleParticleType type : new SimpleParticleType[] { LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(),
				LanvirelModParticleTypes.HEAVY_GREEN_SMOKE.get(), LanvirelModParticleTypes.HEAVY_PURPLE_SMOKE.get() }) {
			Particle smoke = spawn(type, 5);
			// Coloured smoke lives 6 ticks; 5 have passed.
			assertEquals(6, smoke.getLifetime());
			float size = ((SingleQuadParticle) smoke).getQuadSize(0);
			assertTrue(size >= 1.0F && size <= 2.0F, "size " + size);
			// The vertex count is not checked here; the draw is needed only so alpha reflects the
			// 0.9 partial tick.
			draw(smoke, 0.9F);
			// At 5.9 of 6 ticks alpha is still exactly 1.
			assertEquals(1.0F, smoke.getAlpha());
		}
	}
}
