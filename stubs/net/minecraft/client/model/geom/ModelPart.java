// Stand-in for the host class net.minecraft.client.model.geom.ModelPart: declares only what the mod uses.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A part of a vanilla model: its pose (pixels, radians), its cubes and its child parts. */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    public boolean skipDraw;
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

    public boolean hasChild(String name) { return children.containsKey(name); }
    public List<Cube> cubes() { return cubes; }
    public Map<String, ModelPart> children() { return children; }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void copyFrom(ModelPart other) {
        setPos(other.x, other.y, other.z);
        setRotation(other.xRot, other.yRot, other.zRot);
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
    }

    /** Moves to the part's pivot (pixels to blocks) and turns by its rotation, Z·Y·X. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) poseStack.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        render(poseStack, buffer, packedLight, packedOverlay, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw)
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
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            minX = originX;
            minY = originY;
            minZ = originZ;
            maxX = originX + dimX;
            maxY = originY + dimY;
            maxZ = originZ + dimZ;
            float x0 = minX - growX, y0 = minY - growY, z0 = minZ - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) {
                float swap = x1;
                x1 = x0;
                x0 = swap;
            }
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
