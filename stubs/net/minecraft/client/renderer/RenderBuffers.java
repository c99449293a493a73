// Stand-in for the host class net.minecraft.client.renderer.RenderBuffers: declares only what the mod uses.
package net.minecraft.client.renderer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RenderBuffers {
    /** The types given their own buffers through RegisterRenderBuffersEvent (every batch here stays open until ended anyway). */
    private static final Set<RenderType> FIXED = Collections.synchronizedSet(new LinkedHashSet<>());
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public static void addFixedBuffer(RenderType type) { FIXED.add(type); }

    public static Set<RenderType> fixedBuffers() { return Set.copyOf(FIXED); }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
