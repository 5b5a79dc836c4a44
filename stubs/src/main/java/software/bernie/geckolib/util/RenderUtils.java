// Stand-in for GeckoLib 4's software.bernie.geckolib.util.RenderUtils (not the real class).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/** Pose math for bones and cubes, in model pixels (1/16 block). */
public final class RenderUtils {
    private RenderUtils() {
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vector3f pivot = cube.pivot();
        poseStack.m_252880_(pivot.x() / 16f, pivot.y() / 16f, pivot.z() / 16f);
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoBone bone) {
        poseStack.m_252880_(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        Vector3f pivot = cube.pivot();
        poseStack.m_252880_(-pivot.x() / 16f, -pivot.y() / 16f, -pivot.z() / 16f);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoBone bone) {
        poseStack.m_252880_(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }

    public static void translateMatrixToBone(PoseStack poseStack, GeoBone bone) {
        poseStack.m_252880_(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
    }

    public static void rotateMatrixAroundBone(PoseStack poseStack, GeoBone bone) {
        if (bone.getRotZ() != 0) {
            poseStack.m_252781_(new Quaternionf().rotationZ(bone.getRotZ()));
        }
        if (bone.getRotY() != 0) {
            poseStack.m_252781_(new Quaternionf().rotationY(bone.getRotY()));
        }
        if (bone.getRotX() != 0) {
            poseStack.m_252781_(new Quaternionf().rotationX(bone.getRotX()));
        }
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        Vector3f rotation = cube.rotation();
        poseStack.m_252781_(new Quaternionf().rotationXYZ(0, 0, rotation.z()));
        poseStack.m_252781_(new Quaternionf().rotationXYZ(0, rotation.y(), 0));
        poseStack.m_252781_(new Quaternionf().rotationXYZ(rotation.x(), 0, 0));
    }

    public static void scaleMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
    }

    /** Moves the pose into the bone's space: offset, then rotation and scale about its pivot. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        translateMatrixToBone(poseStack, bone);
        translateToPivotPoint(poseStack, bone);
        rotateMatrixAroundBone(poseStack, bone);
        scaleMatrixForBone(poseStack, bone);
        translateAwayFromPivotPoint(poseStack, bone);
    }
}
