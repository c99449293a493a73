// Stand-in for the host class net.minecraft.client.model.geom.ModelPart: declares only what the mod uses.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Vector3f;

/** A part of a vanilla model: its position (pixels), its cubes and its child parts. */
public final class ModelPart {
    public float x, y, z;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public List<Cube> cubes() { return cubes; }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves to the part's position (pixels to blocks) and draws its cubes, then its children. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        // Only translates; the game's part also applies its rotations and scale here, which parts
        // in this stub do not have.
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        for (Cube cube : cubes) cube.compile(poseStack.last(), buffer, packedLight, packedOverlay, color);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, packedLight, packedOverlay, color);
        poseStack.popPose();
    }

    public record Vertex(Vector3f pos, float u, float v) {
    }

    public record Polygon(Vertex[] vertices, Vector3f normal) {
    }

    /** A box in pixels (grown by the deformation) with box-mapped UVs: six quads. */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        public final Polygon[] polygons;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
                float growX, float growY, float growZ, float texWidth, float texHeight) {
            minX = originX;
            minY = originY;
            minZ = originZ;
            maxX = originX + dimX;
            maxY = originY + dimY;
            maxZ = originZ + dimZ;
            float x0 = minX - growX, y0 = minY - growY, z0 = minZ - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            float u0 = texU, u1 = texU + dimZ, u2 = texU + dimZ + dimX, u3 = texU + dimZ + dimX + dimX, u4 = texU + dimZ + dimX + dimZ, u5 = u4 + dimX;
            float v0 = texV, v1 = texV + dimZ, v2 = texV + dimZ + dimY;
            polygons = new Polygon[] {
                    face(texWidth, texHeight, u1, v0, u2, v1, new Vector3f(0, -1, 0), x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0),
                    face(texWidth, texHeight, u2, v1, u3, v0, new Vector3f(0, 1, 0), x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1),
                    face(texWidth, texHeight, u0, v1, u1, v2, new Vector3f(-1, 0, 0), x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0),
                    face(texWidth, texHeight, u1, v1, u2, v2, new Vector3f(0, 0, -1), x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0),
                    face(texWidth, texHeight, u2, v1, u4, v2, new Vector3f(1, 0, 0), x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1),
                    face(texWidth, texHeight, u4, v1, u5, v2, new Vector3f(0, 0, 1), x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1)};
        }

        private static Polygon face(float w, float h, float uA, float vA, float uB, float vB, Vector3f normal, float... xyz) {
            float[][] uv = {{uB, vA}, {uA, vA}, {uA, vB}, {uB, vB}};
            Vertex[] vertices = new Vertex[4];
            for (int i = 0; i < 4; i++)
                vertices[i] = new Vertex(new Vector3f(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]), uv[i][0] / w, uv[i][1] / h);
            return new Polygon(vertices, normal);
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            for (Polygon polygon : polygons) {
                Vector3f normal = pose.normal().transform(new Vector3f(polygon.normal()));
                for (Vertex vertex : polygon.vertices()) {
                    Vector3f p = pose.pose().transformPosition(vertex.pos().x() / 16f, vertex.pos().y() / 16f, vertex.pos().z() / 16f, new Vector3f());
                    buffer.addVertex(p.x, p.y, p.z).setColor(color).setUv(vertex.u(), vertex.v()).setOverlay(packedOverlay).setLight(packedLight)
                            .setNormal(normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
