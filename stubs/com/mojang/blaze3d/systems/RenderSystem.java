// Stand-in for the host class com.mojang.blaze3d.systems.RenderSystem: declares only what the mod uses.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import org.joml.Matrix4f;
import net.minecraft.resources.ResourceLocation;

/** The render state; there is no GPU, so calls only record the state they set. */
public class RenderSystem {
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static boolean blend;
    private static final Map<Integer, ResourceLocation> SHADER_TEXTURES = new HashMap<>();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static int elementsDrawn;

    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static boolean isDepthTestEnabled() { return depthTest; }
    public static void depthMask(boolean write) { depthMask = write; }
    public static boolean isDepthMask() { return depthMask; }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static boolean isBlendEnabled() { return blend; }
    public static void defaultBlendFunc() { }
    public static void setShaderTexture(int unit, ResourceLocation texture) { SHADER_TEXTURES.put(unit, texture); }
    public static ResourceLocation getShaderTexture(int unit) { return SHADER_TEXTURES.get(unit); }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }

    /** Counts the indices asked for; nothing is drawn. */
    public static void drawElements(int mode, int count, int type) { elementsDrawn += count; }

    public static int elementsDrawn() { return elementsDrawn; }
}
