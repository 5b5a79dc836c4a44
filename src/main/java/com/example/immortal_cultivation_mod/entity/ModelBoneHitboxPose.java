package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/** Resolves baked Blockbench cube coordinates through the bone's full animated transform. */
final class ModelBoneHitboxPose {

    private final Vec3 pivot;
    private final Matrix3d transform;
    private final double modelUnit;

    /**
     * Each pose is immutable; child poses copy the matrix, so a parent can yield many children
     * without being altered.
     */
    private ModelBoneHitboxPose(Vec3 pivot, Matrix3d transform, double modelUnit) {
        this.pivot = pivot;
        this.transform = transform;
        this.modelUnit = modelUnit;
    }

    static ModelBoneHitboxPose root(Vec3 entityPosition, float entityYaw,
                                    float rendererYawOffset, float modelScale) {
        // The model is rotated by (180 degrees - yaw) plus the renderer's own yaw offset.
        Matrix3d transform = new Matrix3d()
                .rotationY(Math.toRadians(180.0D - entityYaw + rendererYawOffset));
        // Blockbench works in 16 pixels per block, so a model scale of 1.0 gives a model unit of
        // 0.0625 blocks and a scale of 2.0 gives 0.125.
        return new ModelBoneHitboxPose(entityPosition, transform, modelScale / 16.0D);
    }

    ModelBoneHitboxPose child(double modelX, double modelY, double modelZ,
                              float rotationX, float rotationY, float rotationZ) {
        return child(modelX, modelY, modelZ, rotationX, rotationY, rotationZ,
                1.0F, 1.0F, 1.0F);
    }

    ModelBoneHitboxPose child(double modelX, double modelY, double modelZ,
                              float rotationX, float rotationY, float rotationZ,
                              float scaleX, float scaleY, float scaleZ) {
        // The child pivot is placed with the parent's transform, before the child's own rotation
        // is added, so a bone turns about its parent-posed pivot.
        Vec3 childPivot = point(modelX, modelY, modelZ);

        // On top of the parent transform, apply Z, then Y, then X rotation, followed by
        // the local scale.
        Matrix3d childTransform = new Matrix3d(transform)
                .rotateZ(Math.toRadians(rotationZ))
                .rotateY(Math.toRadians(-rotationY))
                .rotateX(Math.toRadians(-rotationX))
                .scale(scaleX, scaleY, scaleZ);
        return new ModelBoneHitboxPose(childPivot, childTransform, modelUnit);
    }

    /** Applies a Blockbench keyframe sample on top of the parent-combined bind transform. */
    ModelBoneHitboxPose animatedChild(BoneHitboxAnimation.Motion motion, float time,
                                      double pivotX, double pivotY, double pivotZ,
                                      float baseRotationX, float baseRotationY, float baseRotationZ) {
        // Position and rotation samples are offsets added to the bind pose, but scale samples
        // replace it, so a scale track must sample 1.0 at rest.
        return child(
                pivotX + motion.positionX().sample(time),
                pivotY + motion.positionY().sample(time),
                pivotZ + motion.positionZ().sample(time),
                baseRotationX + motion.rotationX().sample(time),
                baseRotationY + motion.rotationY().sample(time),
                baseRotationZ + motion.rotationZ().sample(time),
                motion.scaleX().sample(time),
                motion.scaleY().sample(time),
                motion.scaleZ().sample(time));
    }

    /**
     * Converts Blockbench's flipped-X, Y-up model coordinates into world coordinates.
     */
    Vec3 point(double modelX, double modelY, double modelZ) {
        // X is negated because Blockbench's X axis runs opposite to world X; offsets are in model
        // units, not blocks.
        Vector3d offset = new Vector3d(-modelX * modelUnit, modelY * modelUnit, modelZ * modelUnit);
        transform.transform(offset);
        // The result is the rotated and scaled offset added to this pose's pivot, so world
        // position builds up through the chain of child poses.
        return pivot.m_82520_(offset.x, offset.y, offset.z);
    }
}
