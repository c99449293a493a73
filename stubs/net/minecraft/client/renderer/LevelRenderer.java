// Stand-in for the host class net.minecraft.client.renderer.LevelRenderer: declares only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** Writes the box's 12 edges as 24 line vertices through the pose: two per edge, coloured, with the edge's direction as normal. */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        PoseStack.Pose pose = poseStack.last();
        float[] min = {(float) box.minX, (float) box.minY, (float) box.minZ};
        float[] max = {(float) box.maxX, (float) box.maxY, (float) box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            int first = (axis + 1) % 3, second = (axis + 2) % 3;
            float[] normal = new float[3];
            normal[axis] = 1F;
            // The four edges along this axis, one per corner of the other two axes.
            for (int corner = 0; corner < 4; corner++) {
                float[] point = new float[3];
                point[first] = (corner & 1) == 0 ? min[first] : max[first];
                point[second] = (corner & 2) == 0 ? min[second] : max[second];
                for (float end : new float[] {min[axis], max[axis]}) {
                    point[axis] = end;
                    consumer.addVertex(pose, point[0], point[1], point[2]).setColor(red, green, blue, alpha).setNormal(pose, normal[0], normal[1], normal[2]);
                }
            }
        }
    }
}
