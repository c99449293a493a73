// Stand-in for the host class net.minecraft.client.renderer.RenderStateShard: declares only what the mod uses.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** One named piece of render state; with no GPU, setting it up and clearing it do nothing. */
public abstract class RenderStateShard {
    protected static final RenderStateShard.CullStateShard NO_CULL = new CullStateShard(false);
    protected static final RenderStateShard.LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");
    protected static final RenderStateShard.ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(() -> null);
    protected static final RenderStateShard.TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");

    protected final String name;

    RenderStateShard(String name) {
        this.name = name;
    }

    public void setupRenderState() { }
    public void clearRenderState() { }

    @Override
    public String toString() { return name; }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() {
            super("texture");
        }

        /** The texture this state binds, or null. */
        public ResourceLocation texture() { return null; }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are dropped; Minecraft's shard sets texture filtering from them at
            // setup.
            this.texture = texture;
        }

        @Override
        public ResourceLocation texture() { return texture; }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // The supplier is ignored; Minecraft's shard uses it to bind the shader.
            super("shader");
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            // The flag is dropped, so no shard here turns culling off.
            super("cull");
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) {
            super(name);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }
}
