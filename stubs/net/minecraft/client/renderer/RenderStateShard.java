// Stand-in for the host class net.minecraft.client.renderer.RenderStateShard: declares only what the mod uses.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** One piece of render state, with what sets it up and clears it (nothing, with no GPU, unless given). */
public abstract class RenderStateShard {
    protected static final RenderStateShard.CullStateShard NO_CULL = new CullStateShard(false);
    protected static final RenderStateShard.LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");
    protected static final RenderStateShard.ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(() -> null);
    protected static final RenderStateShard.TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }

    @Override
    public String toString() { return name; }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() {
            super("texture", () -> {}, () -> {});
        }

        /** The texture this state binds, or null. */
        public ResourceLocation texture() { return null; }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            this.texture = texture;
        }

        @Override
        public ResourceLocation texture() { return texture; }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> {}, () -> {});
            this.shader = shader;
        }

        public ShaderInstance shader() { return shader.get(); }
    }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;

        public BooleanStateShard(String name, boolean enabled) {
            super(name, () -> {}, () -> {});
            this.enabled = enabled;
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", cull);
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }
}
