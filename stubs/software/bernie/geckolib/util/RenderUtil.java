// Stand-in for the host class software.bernie.geckolib.util.RenderUtil: declares only what the mod uses.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/**
 * The transforms a bone or cube applies to the pose. Pivots and positions are in pixels (1/16
 * block); rotations are radians, composed as Z·Y·X so a point turns about X first.
 */
public final class RenderUtil {
    private RenderUtil() {
    }

    /** A bone's animated offset; the model's x runs opposite the pose's x. */
    public static void translateMatrixToBone(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    public static void rotateMatrixAroundBone(PoseStack poseStack, GeoBone bone) {
        rotate(poseStack, bone.getRotX(), bone.getRotY(), bone.getRotZ());
    }

    public static void scaleMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vec3 pivot = cube.pivot();
        poseStack.translate(pivot.x / 16f, pivot.y / 16f, pivot.z / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vec3 pivot = cube.pivot();
        poseStack.translate(-pivot.x / 16f, -pivot.y / 16f, -pivot.z / 16f);
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        Vec3 rotation = cube.rotation();
        rotate(poseStack, (float) rotation.x, (float) rotation.y, (float) rotation.z);
    }

    private static void rotate(PoseStack poseStack, float x, float y, float z) {
        if (z != 0) poseStack.mulPose(Axis.ZP.rotation(z));
        if (y != 0) poseStack.mulPose(Axis.YP.rotation(y));
        if (x != 0) poseStack.mulPose(Axis.XP.rotation(x));
    }
}
