/*
 * Builds a client-side smoke particle: a short-lived textured quad drawn with alpha blending. The
 * nested provider keeps one sprite set and creates a particle for each spawn, passing position and
 * velocity through. Rendering uses the inherited camera-facing billboard until
 * extraTriggersSetFacing stores an orientation. After that, every frame draws a fixed-facing quad
 * twice so both of its sides show.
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
public class HeavyGreenSmokeParticle extends TextureSheetParticle implements ExtraOrientedParticle.Facing {
	public static HeavyGreenSmokeParticleProvider provider(SpriteSet spriteSet) {
		return new HeavyGreenSmokeParticleProvider(spriteSet);
	}

	public static class HeavyGreenSmokeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public HeavyGreenSmokeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
			return new HeavyGreenSmokeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	private final SpriteSet spriteSet;

	protected HeavyGreenSmokeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.setSize(0.2f, 0.2f);
		// Ten times the default render size. getQuadSize returns this as a half-width, so the
		// drawn quad is twice this wide.
		this.quadSize *= 10f;
		// Six ticks of life and no gravity, so only the spawn velocity moves it.
		this.lifetime = 6;
		this.gravity = 0f;
		this.hasPhysics = true;
		this.xd = vx * 1.0;
		this.yd = vy * 1.0;
		this.zd = vz * 1.0;
		// One sprite is chosen here at creation, and nothing in this class picks another.
		this.pickSprite(spriteSet);
	}

	public ParticleRenderType getRenderType() {
		return extraTriggersParticleBlend;
	}

	public void tick() {
		super.tick();
	}

	/**
	 * Depth testing stays on so blocks still hide the smoke. Depth writes are off so overlapping
	 * translucent quads don't clip each other. The buffer takes quads in the particle vertex
	 * format, matching the four vertices written per quad.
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
			return "extra_particle_heavy_green_smoke_alpha";
		}
	};
	/**
	 * Null until a facing is set; while null, render uses the inherited billboard.
	 */
	private Quaternionf extraTriggersFacing;

	@Override
	public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
		// Degrees become radians with yaw negated, applied Y then X then Z, so yaw 90 becomes
		// minus pi/2 about the vertical axis.
		extraTriggersFacing = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
	}

	@Override
	public void render(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		if (extraTriggersFacing != null) {
			// Draw the front and the back face of the oriented quad
			extraTriggersFacingQuad(vertexConsumer, camera, extraTriggersFacing, partialTicks);
			// Copied before rotateY, which mutates in place and would otherwise change the stored
			// facing. The half turn makes the second quad face the opposite way.
			extraTriggersFacingQuad(vertexConsumer, camera, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTicks);
		} else {
			super.render(vertexConsumer, camera, partialTicks);
		}
	}

	private void extraTriggersFacingQuad(VertexConsumer vertexConsumer, Camera camera, Quaternionf facing, float partialTicks) {
		Vec3 cameraPos = camera.getPosition();
		// Interpolated position minus camera position, because the vertices are written relative
		// to the camera.
		float offsetX = (float) (Mth.lerp(partialTicks, this.xo, this.x) - cameraPos.x());
		float offsetY = (float) (Mth.lerp(partialTicks, this.yo, this.y) - cameraPos.y());
		float offsetZ = (float) (Mth.lerp(partialTicks, this.zo, this.z) - cameraPos.z());
		float size = this.getQuadSize(partialTicks);
		int light = this.getLightColor(partialTicks);
		Vector3f corner = new Vector3f();
		// For i = 0..3 the corners are (1,-1), (1,1), (-1,1), (-1,-1), walking the quad's edge in
		// order.
		for (int i = 0; i < 4; ++i) {
			boolean right = i < 2;
			boolean top = i == 1 || i == 2;
			corner.set(right ? 1.0f : -1.0f, top ? 1.0f : -1.0f, 0.0f);
			// The unit corner is rotated, then scaled, so with size 0.5 the corner (1,1) lands 0.5
			// along each rotated axis.
			corner.rotate(facing);
			corner.mul(size);
			corner.add(offsetX, offsetY, offsetZ);
			float u = right ? this.getU1() : this.getU0();
			float v = top ? this.getV0() : this.getV1();
			vertexConsumer.addVertex(corner.x, corner.y, corner.z).setUv(u, v).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
		}
	}
}
