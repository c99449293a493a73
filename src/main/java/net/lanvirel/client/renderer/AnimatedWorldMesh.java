/*
 * Draws GeckoLib models by skinning them on the GPU: each model's geometry is baked once into
 * static vertex buffers, and each frame only the bone matrices are sent as a shader uniform.
 * select decides whether an entity can use this path and returns a cached Mesh, baking it on a
 * miss. The renderer then fills a Capture with bone poses through sample and queues it with
 * submit. submit writes a placeholder quad into the BATCH render type, so when the shared buffer
 * source ends that batch, BATCH.draw runs flush, which renders every queued Draw and empties the
 * queue. Each shader reload closes all cached buffers and resets both shaders.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtil;

@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AnimatedWorldMesh {
    /**
     * Bones per vertex buffer and per Bones uniform upload; each slot takes 16 floats, so a page
     * is 768 floats.
     */
    private static final int PAGE_BONES = 48;
    /**
     * With PAGE_BONES this caps a model at 192 bones that carry cubes.
     */
    private static final int MAX_PAGES = 4;
    /**
     * Number of cached models before the least recently used one is evicted.
     */
    private static final int MAX_GEOMETRIES = 24;
    /**
     * MAX_VERTICES counts across all pages of one model, so every vertex index stays at most 32767
     * and fits the short index buffer built for sorting; MAX_HIERARCHY caps all bones visited,
     * with or without cubes.
     */
    private static final int MAX_VERTICES = 32 * 1024, MAX_HIERARCHY = 1024;
    /**
     * Registry ids of entity types that may use this path; "*" admits every type.
     */
    private static final Set<String> ENABLED = selectedEntities();
    /**
     * The true flag makes iteration follow access order, so iteration starts at the least recently
     * used model, which eviction in select relies on.
     */
    private static final LinkedHashMap<BakedGeoModel, Mesh> CACHE =
        new LinkedHashMap<>(32, .75F, true);
    /**
     * Draws queued by submit until flush; they refer to cached meshes' buffers, so those buffers
     * must not be closed while any draw waits.
     */
    private static final List<Draw> WAITING = new ArrayList<>();
    private static ShaderInstance shader, translucentShader;
    private static boolean incompatible;

    /**
     * Render type used only as a trigger; its buffer receives placeholder quads and never reaches
     * the screen.
     */
    private static final RenderType BATCH = new RenderType(
        "gecko_animated_mesh", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
        256, false, false, () -> {}, () -> {}) {
        // The placeholder data is freed without being drawn, and the queued draws are rendered
        // instead.
        @Override public void draw(MeshData marker) {
            marker.close();
            flush();
        }
    };

    /**
     * Example: " a:b , ,c:d" yields {a:b, c:d}; blank entries are dropped, so an empty property
     * gives an empty set and register then loads no shader.
     */
    private static Set<String> selectedEntities() {
        var result = new HashSet<String>();
        for (String key : System.getProperty("geckorenderer.gpuAnimatedMob", "*").split(",")) {
            String name = key.trim();
            if (!name.isEmpty()) result.add(name);
        }
        return Set.copyOf(result);
    }

    private AnimatedWorldMesh() {
    }

    /**
     * Runs on each shader load. WAITING is cleared before buffers are closed so no queued draw
     * points at a closed buffer.
     */
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        WAITING.clear();
        for (var mesh : CACHE.values())
            for (var page : mesh.pages) page.buffer().close();
        CACHE.clear();
        shader = null;
        translucentShader = null;
        if (ENABLED.isEmpty()) return;
        // With Iris, Oculus or OptiFine present no shader is loaded and available stays false.
        incompatible = usesIrisEntityBuffers() || hasOptifine();
        if (incompatible) return;
        registerShader(event, false);
        registerShader(event, true);
    }

    /**
     * A shader is kept only if it exposes all four uniforms that flush sets; otherwise its field
     * stays null and select refuses that case. Load errors are logged and also leave the field
     * null.
     */
    private static void registerShader(RegisterShadersEvent event, boolean translucent) {
        try {
            String name = translucent ? "gecko_animated_translucent" : "gecko_animated_mesh";
            var instance = new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("lanvirel", name),
                DefaultVertexFormat.NEW_ENTITY);
            event.registerShader(instance, loaded -> {
                if (loaded.getUniform("Bones") == null || loaded.getUniform("DrawColor") == null
                    || loaded.getUniform("DrawLight") == null || loaded.getUniform("DrawOverlay") == null)
                    return;
                if (translucent) translucentShader = loaded; else shader = loaded;
            });
        } catch (IOException | RuntimeException failure) {
            LogUtils.getLogger().warn("Animated GPU shader unavailable, using the standard renderer", failure);
        }
    }

    /**
     * Probes for the class without initializing it; a LinkageError while probing also counts as
     * present, and ModList is checked when the class is absent.
     */
    private static boolean hasOptifine() {
        try {
            Class.forName("net.optifine.Config", false, AnimatedWorldMesh.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return ModList.get().isLoaded("optifine");
        } catch (LinkageError incompatible) {
            return true;
        }
    }

    /**
     * Read once, at class initialization.
     */
    private static final boolean IRIS_ENTITY_BUFFERS =
        ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");

    static boolean usesIrisEntityBuffers() {
        return IRIS_ENTITY_BUFFERS;
    }

    /**
     * True when at least one of the two shaders loaded.
     */
    public static boolean available() {
        return (shader != null || translucentShader != null) && !incompatible;
    }

    /**
     * Returns null whenever the standard renderer must be used: only the main client buffer source
     * is accepted, and only for an entity that is the live instance in the current level.
     */
    public static Mesh select(BakedGeoModel model, LivingEntity entity, RenderType type,
                              ResourceLocation texture, MultiBufferSource buffers, float alpha) {
        if (!Float.isFinite(alpha) || entity.isInvisible()
            || !(buffers instanceof MultiBufferSource.BufferSource)
            || buffers != Minecraft.getInstance().renderBuffers().bufferSource()) return null;
        var level = Minecraft.getInstance().level;
        if (level == null || entity.level() != level || level.getEntity(entity.getId()) != entity)
            return null;
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null || !(ENABLED.contains(id.toString()) || ENABLED.contains("*"))) return null;
        // Translucent only when the type is exactly entityTranslucent for this texture; any other
        // type must be entityCutoutNoCull with full alpha and the opaque shader loaded.
        boolean translucent = type == RenderType.entityTranslucent(texture);
        if (translucent ? translucentShader == null
            : shader == null || alpha < 1F || type != RenderType.entityCutoutNoCull(texture))
            return null;
        var mesh = CACHE.get(model);
        if (mesh == null) {
            // Before evicting, queued draws are flushed by ending BATCH, since they may use the
            // buffers about to be closed; if the queue is still not empty, this entity falls back
            // instead.
            if (CACHE.size() >= MAX_GEOMETRIES) {
                if (!WAITING.isEmpty()) {
                    ((MultiBufferSource.BufferSource)buffers).endBatch(BATCH);
                }
                if (!WAITING.isEmpty()) {
                    return null;
                }
                // In access order the first entry is the least recently used mesh.
                var oldest = CACHE.values().iterator();
                var evicted = oldest.next();
                for (var page : evicted.pages) page.buffer().close();
                oldest.remove();
            }
            try {
                mesh = bake(model);
            } catch (RuntimeException failure) {
                LogUtils.getLogger().debug(
                    "Could not cache animated GPU mesh for {}", id, failure);
                // A failed bake is cached as an empty mesh so it is not retried; the pages check
                // below then returns null for it until the next shader reload clears the cache.
                mesh = new Mesh(List.of(), new IdentityHashMap<>(), List.of());
            }
            CACHE.put(model, mesh);
        }
        // Translucent draws are sorted page by page, so only single-page meshes are accepted for
        // them.
        if (mesh.pages.isEmpty() || (translucent && mesh.pages.size() != 1)) return null;
        // A single bone that tracks matrices sends the whole model to the standard renderer.
        for (var bone : mesh.hierarchy) {
            if (bone.isTrackingMatrices()) return null;
        }
        return mesh;
    }

    /**
     * Baked geometry of one model: its GPU pages, the page and slot of each cube-bearing bone, and
     * every bone in depth-first order.
     */
    public static final class Mesh {
        private final List<Page> pages;
        private final IdentityHashMap<GeoBone, Slot> slots;
        private final List<GeoBone> hierarchy;
        private Mesh(List<Page> pages, IdentityHashMap<GeoBone, Slot> slots,
                     List<GeoBone> hierarchy) {
            this.pages = pages;
            this.slots = slots;
            this.hierarchy = hierarchy;
        }
    }

    private record Page(SortableBuffer buffer) {
    }

    /**
     * slot is the bone's index within its page, 0 to 47; its block in the Bones array starts at
     * slot * 16.
     */
    private record Slot(int page, int slot) {
    }

    /**
     * poses is the Capture's own array, one 768-float block per page.
     */
    private record Draw(Mesh mesh, float[][] poses, RenderType type, int light, int overlay,
                        float red, float green, float blue, float alpha, boolean translucent) {
    }

    /**
     * Center of one baked quad in model space, with the slot of its bone.
     */
    private record Quad(float x, float y, float z, int slot) {
    }

    /**
     * Static vertex buffer of one page that can draw its quads back to front through a second
     * index buffer.
     */
    private static final class SortableBuffer extends VertexBuffer {
        private final List<Quad> quads;
        private int sortedIndices, originalIndices;
        private int[] order;
        private float[] distance;
        private ShortBuffer indices;
        private boolean sorted;

        SortableBuffer(List<Quad> quads) {
            super(Usage.STATIC);
            this.quads = quads;
        }

        /**
         * Must run with this buffer bound, since the first call records the bound element buffer
         * as the one to restore. Each quad center is moved by its bone's column-major matrix,
         * whose elements 12 to 14 are the translation, and ranked by squared distance from the
         * origin.
         */
        void sort(float[] matrices) {
            if (order == null) {
                order = new int[quads.size()];
                distance = new float[quads.size()];
                indices = BufferUtils.createShortBuffer(quads.size() * 6);
                originalIndices = GL11C.glGetInteger(GL15C.GL_ELEMENT_ARRAY_BUFFER_BINDING);
                sortedIndices = GL15C.glGenBuffers();
            }
            for (int q = 0; q < quads.size(); q++) {
                var center = quads.get(q);
                int i = center.slot() * 16;
                float x = matrices[i] * center.x() + matrices[i + 4] * center.y()
                    + matrices[i + 8] * center.z() + matrices[i + 12];
                float y = matrices[i + 1] * center.x() + matrices[i + 5] * center.y()
                    + matrices[i + 9] * center.z() + matrices[i + 13];
                float z = matrices[i + 2] * center.x() + matrices[i + 6] * center.y()
                    + matrices[i + 10] * center.z() + matrices[i + 14];
                distance[q] = x * x + y * y + z * z;
                order[q] = q;
            }
            // Farthest first; equal distances keep quad order, so the result is deterministic.
            IntArrays.quickSort(order, (a, b) -> {
                int farther = Float.compare(distance[b], distance[a]);
                return farther == 0 ? Integer.compare(a, b) : farther;
            });
            indices.clear();
            // Each quad's four vertices become two triangles; quad 2 covers vertices 8 to 11 and
            // emits 8,9,10 and 10,11,8.
            for (int q : order) {
                int i = q * 4;
                indices.put((short)i).put((short)(i + 1)).put((short)(i + 2))
                    .put((short)(i + 2)).put((short)(i + 3)).put((short)i);
            }
            indices.flip();
            // This binding replaces the element buffer used by draw until restoreOrder rebinds the
            // original.
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, sortedIndices);
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indices, GL15C.GL_STREAM_DRAW);
            sorted = true;
        }

        /**
         * Sorted draws use the uploaded triangle indices, six per quad.
         */
        @Override public void draw() {
            if (sorted) RenderSystem.drawElements(GL11C.GL_TRIANGLES, quads.size() * 6,
                GL11C.GL_UNSIGNED_SHORT);
            else super.draw();
        }

        /**
         * flush calls this after every draw so the next unsorted draw uses the buffer's own
         * indices again.
         */
        void restoreOrder() {
            if (!sorted) return;
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, originalIndices);
            sorted = false;
        }

        /**
         * Deletes the sort index buffer only if sort created one.
         */
        @Override public void close() {
            if (sortedIndices != 0) {
                GL15C.glDeleteBuffers(sortedIndices);
                sortedIndices = 0;
            }
            super.close();
        }
    }

    /**
     * Every bone enters hierarchy, but only bones with cubes get a vertex slot. Depth over 128 or
     * reaching MAX_HIERARCHY throws, which select turns into an empty cached mesh.
     */
    private static void collect(GeoBone bone, List<GeoBone> bones, List<GeoBone> hierarchy,
                                int depth) {
        if (depth > 128 || hierarchy.size() >= MAX_HIERARCHY)
            throw new IllegalArgumentException("Model hierarchy too large");
        hierarchy.add(bone);
        if (!bone.getCubes().isEmpty()) bones.add(bone);
        for (var child : bone.getChildBones()) collect(child, bones, hierarchy, depth + 1);
    }

    /**
     * Bakes cube-bearing bones in groups of 48, one SortableBuffer per group, in depth-first bone
     * order. Only each cube's own rotation is baked into the vertices; bone poses arrive later
     * through Capture. Any exception closes the pages made so far and is rethrown.
     */
    private static Mesh bake(BakedGeoModel model) {
        var bones = new ArrayList<GeoBone>();
        var hierarchy = new ArrayList<GeoBone>();
        for (var root : model.topLevelBones()) collect(root, bones, hierarchy, 0);
        if (bones.size() > MAX_PAGES * PAGE_BONES)
            throw new IllegalArgumentException("Too many model bones");
        var pages = new ArrayList<Page>();
        var slots = new IdentityHashMap<GeoBone, Slot>();
        // One scratch memory serves every page; each page is uploaded before the next builder
        // starts.
        var memory = new ByteBufferBuilder(4096);
        var pose = new PoseStack();
        int vertexCount = 0;
        try {
            // Example: 100 cube-bearing bones make pages of 48, 48 and 4.
            for (int start = 0; start < bones.size(); start += PAGE_BONES) {
                var builder = new BufferBuilder(memory, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.NEW_ENTITY);
                int page = pages.size();
                var centers = new ArrayList<Quad>();
                for (int index = start; index < Math.min(start + PAGE_BONES, bones.size()); index++) {
                    var bone = bones.get(index);
                    int slot = index - start;
                    slots.put(bone, new Slot(page, slot));
                    for (var cube : bone.getCubes()) {
                        if (cube.quads() == null) continue;
                        pose.pushPose();
                        RenderUtil.translateToPivotPoint(pose, cube);
                        RenderUtil.rotateMatrixAroundCube(pose, cube);
                        RenderUtil.translateAwayFromPivotPoint(pose, cube);
                        // Bit flags for zero extents: 1 when y or z is zero, 2 when x or z is
                        // zero, 4 when x or y is zero. A plane of size (4, 0, 4) gives 1 | 4 = 5.
                        int flat = (cube.size().y() != 0 && cube.size().z() != 0 ? 0 : 1)
                            | (cube.size().x() != 0 && cube.size().z() != 0 ? 0 : 2)
                            | (cube.size().x() != 0 && cube.size().y() != 0 ? 0 : 4);
                        for (var quad : cube.quads()) {
                            if (quad == null) continue;
                            var normal = new Vector3f(quad.normal());
                            pose.last().normal().transform(normal);
                            float cx = 0, cy = 0, cz = 0;
                            for (var vertex : quad.vertices()) {
                                // The count runs across all pages, so the limit applies to the
                                // whole model.
                                if (++vertexCount > MAX_VERTICES)
                                    throw new IllegalArgumentException("Animated mesh too large");
                                var position = new Vector4f(vertex.position().x(),
                                    vertex.position().y(), vertex.position().z(), 1F);
                                pose.last().pose().transform(position);
                                cx += position.x();
                                cy += position.y();
                                cz += position.z();
                                // Color is all ones and light zero here, while flush sets color,
                                // light and overlay per draw through uniforms; UV1 carries the
                                // bone slot and the flat flags.
                                builder.addVertex(position.x(), position.y(), position.z())
                                    .setColor(-1).setUv(vertex.texU(), vertex.texV())
                                    .setUv1(slot, flat).setLight(0)
                                    .setNormal(normal.x(), normal.y(), normal.z());
                            }
                            // Averaging with .25 assumes four vertices per quad, matching the four
                            // vertex indices per quad that sort emits.
                            centers.add(new Quad(cx * .25F, cy * .25F, cz * .25F, slot));
                        }
                        pose.popPose();
                    }
                }
                var data = builder.build();
                // A page whose cubes yield no quads has no vertices, build returns null, and the
                // whole bake fails.
                if (data == null) throw new IllegalArgumentException("Empty model mesh page");
                var buffer = new SortableBuffer(List.copyOf(centers));
                pages.add(new Page(buffer));
                buffer.bind();
                buffer.upload(data);
            }
            return new Mesh(List.copyOf(pages), slots, List.copyOf(hierarchy));
        } catch (RuntimeException failure) {
            for (var page : pages) page.buffer().close();
            throw failure;
        } finally {
            // Runs on success and on failure, leaving no vertex buffer bound and freeing the
            // scratch memory.
            VertexBuffer.unbind();
            memory.close();
        }
    }

    /**
     * Per-frame bone matrices for one mesh, filled by sample while the model is walked and queued
     * by submit.
     */
    public static final class Capture {
        private final Mesh mesh;
        private final boolean translucent;
        private final float[][] matrices;

        public Capture(Mesh mesh, boolean translucent) {
            this.mesh = mesh;
            this.translucent = translucent;
            this.matrices = new float[mesh.pages.size()][PAGE_BONES * 16];
        }

        /**
         * Writes the bone's current pose matrix into its page at offset slot * 16. Hidden bones
         * and bones without a slot are skipped, so their block keeps its previous contents, zero
         * in a new Capture.
         */
        public void sample(GeoBone bone, PoseStack pose) {
            var slot = mesh.slots.get(bone);
            if (slot != null && !bone.isHidden())
                pose.last().pose().get(matrices[slot.page()], slot.slot() * 16);
        }

        /**
         * Only the first draw since a flush writes the placeholder quad; later draws join the same
         * batch.
         */
        public void submit(RenderType type, MultiBufferSource.BufferSource buffers, int light,
                           int overlay, float red, float green, float blue, float alpha) {
            var marker = buffers.getBuffer(BATCH);
            if (WAITING.isEmpty()) {
                // Four vertices make one quad, so the batch holds data and ending it calls
                // BATCH.draw.
                for (int i = 0; i < 4; i++) marker.addVertex(0F, 0F, 0F).setColor(0);
            }
            WAITING.add(new Draw(mesh, matrices, type, light, overlay, red, green, blue, alpha,
                translucent));
        }
    }

    private static void flush() {
        try {
            for (var draw : WAITING) {
                // A shader that is null after a reload drops that draw.
                var program = draw.translucent() ? translucentShader : shader;
                if (program == null) continue;
                draw.type().setupRenderState();
                try {
                    program.getUniform("DrawColor").set(draw.red(), draw.green(), draw.blue(),
                        draw.alpha());
                    // Packed values split into low and high 16 bits; light 0x00F000F0 becomes
                    // (240, 240).
                    program.getUniform("DrawLight").set(draw.light() & 0xFFFF, draw.light() >>> 16);
                    program.getUniform("DrawOverlay").set(draw.overlay() & 0xFFFF,
                        draw.overlay() >>> 16);
                    // Each page uploads its own 768 bone floats before its buffer is drawn.
                    for (int p = 0; p < draw.mesh().pages.size(); p++) {
                        program.getUniform("Bones").set(draw.poses()[p]);
                        var buffer = draw.mesh().pages.get(p).buffer();
                        buffer.bind();
                        try {
                            if (draw.translucent()) buffer.sort(draw.poses()[p]);
                            buffer.drawWithShader(RenderSystem.getModelViewMatrix(),
                                RenderSystem.getProjectionMatrix(), program);
                        } finally {
                            // Runs even if drawing throws, so the page's own index buffer is bound
                            // again.
                            buffer.restoreOrder();
                        }
                    }
                } finally {
                    VertexBuffer.unbind();
                    draw.type().clearRenderState();
                }
            }
        } finally {
            // Cleared even when a draw throws, so failed draws are not repeated on the next batch.
            WAITING.clear();
        }
    }
}
