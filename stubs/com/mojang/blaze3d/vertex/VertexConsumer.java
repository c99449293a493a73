// Stand-in for the host class com.mojang.blaze3d.vertex.VertexConsumer: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** Receives vertices: addVertex starts one, the setters fill in its other elements. */
public interface VertexConsumer {
    VertexConsumer setLight(int packedLight);
    VertexConsumer setUv(float u, float v);
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(float red, float green, float blue, float alpha);
    VertexConsumer setColor(int argb);
    VertexConsumer setNormal(float x, float y, float z);
    VertexConsumer setOverlay(int packedOverlay);
    VertexConsumer setUv1(int u, int v);

    /** The position is taken through the pose's matrix. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x, position.y, position.z);
    }

    /** The normal is taken through the pose's normal matrix and normalised. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f()).normalize();
        return setNormal(normal.x, normal.y, normal.z);
    }
}
