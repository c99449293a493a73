// Stand-in for the host class net.minecraft.client.particle.Particle: declares only what the mod uses.
package net.minecraft.client.particle;

import java.util.Random;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A client-side particle: position, motion, colour and age, ticked until its lifetime runs out. */
public abstract class Particle {
    /** Packed light with sky and block light at 15; the stand-in world has no light engine. */
    private static final int FULL_BRIGHT = 15728880;

    protected final Random random = new Random();
    protected float alpha = 1.0F;
    protected int lifetime;
    protected double x;
    protected double xo;
    protected double y;
    protected double yo;
    protected double z;
    protected double zo;
    protected float bCol = 1.0F;
    protected float gCol = 1.0F;
    protected float rCol = 1.0F;
    protected boolean hasPhysics = true;
    protected double xd;
    protected double yd;
    protected double zd;
    protected float gravity;
    protected float friction = 0.98F;
    protected int age;
    private boolean removed;

    /** The subclass sets the lifetime. */
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
    }

    /** Ages the particle, removes it at the end of its life, and moves it by its motion. */
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        if (age++ >= lifetime) {
            removed = true;
            return;
        }
        yd -= 0.04 * gravity;
        // Position moves by the raw motion, and hasPhysics is ignored; Minecraft's Particle moves
        // through move(), which stops at block collisions.
        x += xd;
        y += yd;
        z += zd;
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public boolean isAlive() {
        return !removed;
    }

    public int getAge() {
        return age;
    }

    public int getLifetime() {
        return lifetime;
    }

    public float getAlpha() {
        return alpha;
    }

    protected int getLightColor(float partialTick) {
        // Minecraft reads the light at the particle's block; this stub always returns full
        // brightness.
        return FULL_BRIGHT;
    }

    /** The stand-in has no particle collisions, so the box size is not kept. */
    protected void setSize(float width, float height) {
    }

    public abstract ParticleRenderType getRenderType();

    public abstract void render(VertexConsumer consumer, Camera camera, float partialTick);
}
