// Stand-in for the host class net.minecraft.client.renderer.MultiBufferSource: declares only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Hands out one open BufferBuilder per render type, kept open until that type's batch ends;
     * ending a batch hands its mesh to the type's draw. Every vertex written is counted per type,
     * in the order the types were first asked for, and the ended batches' vertices are kept per type.
     */
    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder memory = new ByteBufferBuilder(786432);
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private final Map<RenderType, Integer> ended = new LinkedHashMap<>();
        private final List<RenderType> requested = new ArrayList<>();
        private final Map<RenderType, float[]> drawn = new LinkedHashMap<>();

        public VertexConsumer getBuffer(RenderType type) {
            // Every type keeps its own open builder here; Minecraft's BufferSource ends the
            // previous shared batch when another type without a fixed buffer is asked for.
            BufferBuilder builder = open.get(type);
            if (builder != null) return builder;
            if (!requested.contains(type)) requested.add(type);
            builder = new BufferBuilder(memory, type.mode(), type.format());
            open.put(type, builder);
            return builder;
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(open.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = open.remove(type);
            if (builder == null) return;
            ended.merge(type, builder.vertexCount(), Integer::sum);
            MeshData mesh = builder.build();
            if (mesh == null) return;
            drawn.merge(type, mesh.vertices(), (before, added) -> {
                float[] all = Arrays.copyOf(before, before.length + added.length);
                System.arraycopy(added, 0, all, before.length, added.length);
                return all;
            });
            type.draw(mesh);
        }

        /** Vertices written per type since the last clearCounts, ended or still open. */
        public Map<RenderType, Integer> counts() {
            Map<RenderType, Integer> counts = new LinkedHashMap<>();
            for (RenderType type : requested) {
                BufferBuilder builder = open.get(type);
                counts.put(type, ended.getOrDefault(type, 0) + (builder == null ? 0 : builder.vertexCount()));
            }
            return counts;
        }

        /** The vertices of the type's batches ended since the last clearCounts, 12 floats each as MeshData holds them. */
        public float[] vertices(RenderType type) { return drawn.getOrDefault(type, new float[0]); }

        /** Forgets the counts and kept vertices; batches still open keep counting from zero. */
        public void clearCounts() {
            endBatch();
            ended.clear();
            drawn.clear();
            requested.clear();
        }
    }
}
