// Stand-in for the host class net.minecraft.client.particle.SingleQuadParticle: declares only what the mod uses.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A particle drawn as one textured quad that faces the camera. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    /** Billboard: the four corners turned by the camera's rotation, around the interpolated position. */
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        // No roll is applied; Minecraft's quad particle also turns the quad by its interpolated
        // roll.
        Quaternionf rotation = camera.rotation();
        Vec3 cameraPos = camera.getPosition();
        float offsetX = (float) (Mth.lerp(partialTick, xo, x) - cameraPos.x());
        float offsetY = (float) (Mth.lerp(partialTick, yo, y) - cameraPos.y());
        float offsetZ = (float) (Mth.lerp(partialTick, zo, z) - cameraPos.z());
        float size = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        float[][] corners = { { 1, -1, 0 }, { 1, 1, 0 }, { -1, 1, 0 }, { -1, -1, 0 } };
        for (float[] c : corners) {
            Vector3f corner = new Vector3f(c[0], c[1], c[2]).rotate(rotation).mul(size).add(offsetX, offsetY, offsetZ);
            float u = c[0] > 0 ? getU1() : getU0();
            float v = c[1] > 0 ? getV0() : getV1();
            consumer.addVertex(corner.x, corner.y, corner.z).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
        }
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}
