// Stand-in for the host class com.mojang.blaze3d.systems.RenderSystem: declares only what the mod uses.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;
import net.minecraft.resources.ResourceLocation;

/** The render state; there is no GPU, so the state calls do nothing. */
public class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();

    public static void enableDepthTest() { }
    public static void depthMask(boolean write) { }
    public static void enableBlend() { }
    public static void defaultBlendFunc() { }
    public static void setShaderTexture(int unit, ResourceLocation texture) { }
    /**
     * Here this is one identity matrix that no call in this stub updates; the game returns the
     * current model-view matrix.
     */
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
    public static void drawElements(int mode, int count, int type) { }
}
