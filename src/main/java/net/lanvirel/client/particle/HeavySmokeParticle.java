/*
 * Produces a larger client-side smoke particle that fades out over its eight-tick life. The nested
 * provider holds the sprite set and builds one particle per spawn, passing position and velocity
 * through. Before every draw, render recomputes alpha from the particle's age and then picks a
 * path. Without a facing from extraTriggersSetFacing it uses the inherited billboard. With one it
 * writes a fixed-facing quad on both sides.
 */
package net.lanvirel.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class HeavySmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	public static HeavySmokeParticleProvider provider(SpriteSet spriteSet) {
		return new HeavySmokeParticleProvider(spriteSet);
	}

	public static class HeavySmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public HeavySmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new HeavySmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	private final SpriteSet spriteSet;

	protected HeavySmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.setSize(0.2f, 0.2f);
		// Twenty times the default size, read back as the quad's half-width.
		this.quadSize *= 20f;
		// Eight ticks of life and no gravity, so only the spawn velocity moves it.
		this.lifetime = 8;
		this.gravity = 0f;
		this.hasPhysics = true;
		this.xd = vx * 1.0;
		this.yd = vy * 1.0;
		this.zd = vz * 1.0;
		this.pickSprite(spriteSet);
	}

	public ParticleRenderType getRenderType() {
		return extraTriggersParticleBlend;
	}

	public void tick() {
		super.tick();
	}

	/**
	 * Depth test on and depth writes off, so solid blocks hide the smoke while its fading
	 * translucent quads still blend over each other.
	 */
	private static final ParticleRenderType extraTriggersParticleBlend = new ParticleRenderType() {
		public BufferBuilder begin(Tesselator tessellator, TextureManager textureManager) {
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.enableBlend();
			RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
			RenderSystem.defaultBlendFunc();
			return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}

		@Override
		public boolean isTranslucent() {
			return true;
		}

		public String toString() {
			return "extra_particle_heavy_smoke_alpha";
		}
	};
	/**
	 * Null until a facing is set, which sends render to the inherited billboard.
	 */
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Yaw is negated and the angles are converted from degrees to radians, applied Y, X, then
		// Z; yaw 90 turns minus pi/2 about Y.
		extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	@Override
	public void render(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		// Uses age plus partialTicks, so the fade moves smoothly between ticks. The result is
		// stored in alpha before either path draws.
		float dynAlpha = extraTriggersParticleOpacity((double) this.age + partialTicks, this.lifetime);
		this.alpha = dynAlpha;
		if (extraTriggersFacing != null) {
			// Draw the front and the back face of the oriented quad
			extraTriggersFacingQuad(vertexConsumer, camera, extraTriggersFacing, partialTicks);
			// Copied first because rotateY mutates in place. The half turn about Y makes the back
			// face visible.
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.render(vertexConsumer, camera, partialTicks);
		}
	}

	private void extraTriggersFacingQuad(VertexConsumer vertexConsumer, Camera camera, Quaternionf facing, float partialTicks) {
		Vec3 cameraPos = camera.getPosition();
		// Interpolated between ticks and offset by the camera position, because the vertices are
		// camera-relative.
		float offsetX = (float) (Mth.lerp(partialTicks, this.xo, this.x) - cameraPos.x());
		float offsetY = (float) (Mth.lerp(partialTicks, this.yo, this.y) - cameraPos.y());
		float offsetZ = (float) (Mth.lerp(partialTicks, this.zo, this.z) - cameraPos.z());
		float size = this.getQuadSize(partialTicks);
		int light = this.getLightColor(partialTicks);
		Vector3f corner = new Vector3f();
		// Corners run (1,-1), (1,1), (-1,1), (-1,-1) for i = 0..3, each reset before it is
		// rotated, scaled and moved.
		for (int i = 0; i < 4; ++i) {
			boolean right = i < 2;
			boolean top = i == 1 || i == 2;
			corner.set(right ? 1.0f : -1.0f, top ? 1.0f : -1.0f, 0.0f);
			corner.rotate(facing);
			corner.mul(size);
			corner.add(offsetX, offsetY, offsetZ);
			float u = right ? this.getU1() : this.getU0();
			float v = top ? this.getV0() : this.getV1();
			vertexConsumer.addVertex(corner.x, corner.y, corner.z).setUv(u, v).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
		}
	}

	// Fully opaque until 60% of the lifetime, then fades out linearly to transparent
	private static float extraTriggersParticleOpacity(double age, double lifetime) {
		// Clamps the life fraction to 0..1. Math.max(1.0, lifetime) keeps a zero lifetime from
		// dividing by zero.
		double life = Math.max(0.0, Math.min(1.0, age / Math.max(1.0, lifetime)));
		double start = 0.6;
		// With lifetime 8: age 4.8 gives life 0.6 and alpha 1, age 6.4 gives factor 0.5 and alpha
		// 0.5, and age 8 gives alpha 0.
		double factor = life >= 1 ? 1 : life <= start ? 0 : (life - start) / (1 - start);
		return (float) (1 - factor);
	}
}
