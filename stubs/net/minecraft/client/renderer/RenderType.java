// Stand-in for the host class net.minecraft.client.renderer.RenderType: declares only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * A named batch of vertices with a texture. The factories return one instance per texture, so
 * types can be compared with ==.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static final ResourceLocation GLINT = ResourceLocation.parse("minecraft:textures/misc/enchanted_glint_entity.png");
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // Buffer size, crumbling, sorting and both runnables are dropped; Minecraft's RenderType
        // keeps them and runs the runnables around each draw.
        super(name);
        this.format = format;
        this.mode = mode;
    }

    private static RenderType cached(String name, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + "|" + texture, key -> create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true)));
    }

    public static RenderType entityTranslucent(ResourceLocation texture) { return cached("entity_translucent", texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return cached("entity_cutout_no_cull", texture); }
    public static RenderType entityCutoutNoCullZOffset(ResourceLocation texture) { return cached("entity_cutout_no_cull_z_offset", texture); }
    public static RenderType entityCutout(ResourceLocation texture) { return cached("entity_cutout", texture); }
    public static RenderType entitySolid(ResourceLocation texture) { return cached("entity_solid", texture); }
    public static RenderType eyes(ResourceLocation texture) { return cached("eyes", texture); }
    /** Untextured, coloured quads (position and colour only). */
    public static RenderType lightning() {
        return CACHE.computeIfAbsent("lightning|", key -> create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().setTextureState(new EmptyTextureStateShard()).createCompositeState(false)));
    }
    /** Untextured line segments, two vertices each (position, colour and the segment's direction as normal). */
    public static RenderType lines() {
        return CACHE.computeIfAbsent("lines|", key -> create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false, false,
                CompositeState.builder().setTextureState(new EmptyTextureStateShard()).createCompositeState(false)));
    }
    public static RenderType entityGlintDirect() { return cached("entity_glint_direct", GLINT); }

    public static RenderType.CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, RenderType.CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public String name() { return name; }

    /** The texture the type draws with, or null. */
    public ResourceLocation texture() { return null; }

    /** Draws a finished batch: with no GPU, only releases the mesh. */
    public void draw(MeshData mesh) { mesh.close(); }

    @Override
    public String toString() {
        ResourceLocation texture = texture();
        return texture == null ? name : name + "[" + texture + "]";
    }

    public static class CompositeState {
        final EmptyTextureStateShard texture;

        CompositeState(EmptyTextureStateShard texture) {
            this.texture = texture;
        }

        public static RenderType.CompositeState.CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard texture = new EmptyTextureStateShard();

            /**
             * The outline flag and every state but texture are dropped; Minecraft's composite
             * state keeps them all.
             */
            public RenderType.CompositeState createCompositeState(boolean outline) { return new CompositeState(texture); }
            public RenderType.CompositeState.CompositeStateBuilder setCullState(RenderStateShard.CullStateShard cull) { return this; }
            public RenderType.CompositeState.CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard shader) { return this; }

            public RenderType.CompositeState.CompositeStateBuilder setTextureState(RenderStateShard.EmptyTextureStateShard texture) {
                this.texture = texture;
                return this;
            }

            public RenderType.CompositeState.CompositeStateBuilder setLayeringState(RenderStateShard.LayeringStateShard layering) { return this; }
            public RenderType.CompositeState.CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard transparency) { return this; }
        }
    }

    public static class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
            this.state = state;
        }

        @Override
        public ResourceLocation texture() { return state.texture.texture(); }
    }
}
