/*
 * Describes a palm as model-space boxes and samples flat collision points from them. Orients the
 * palm along a direction vector by building a perpendicular right/up/forward frame and converting
 * it to a JOML quaternion. UNITS_TO_BLOCKS equals MODEL_SCALE divided by 16.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** Shared model coordinates of the palm shape. */
public final class ZhenshanPalmShape {
    public static final float MODEL_SCALE = 4.1717143F;
    public static final double UNITS_TO_BLOCKS = 0.26073214411735535D;

    // x, y, z, width, height, depth in model units.
    public static final double[][] BOXES = new double[][] {
        {-5.0D, -12.0D, -2.0D, 10.0D, 12.0D, 4.0D},
        {-8.0D, -2.0D, -2.5D, 16.0D, 10.0D, 5.0D},
        {-10.0D, 5.0D, -2.5D, 20.0D, 15.0D, 5.0D},
        {-9.0D, 20.0D, -2.2D, 18.0D, 2.0D, 4.4D},

        {-15.0D, 1.0D, -2.2D, 7.0D, 8.0D, 4.4D},
        {-18.0D, 5.0D, -2.1D, 5.0D, 7.0D, 4.2D},
        {-20.0D, 10.0D, -1.8D, 4.5D, 5.0D, 3.6D},
        {-10.0D, 20.0D, -2.1D, 4.3D, 8.6D, 4.2D},
        {-9.8D, 28.8D, -1.9D, 3.9D, 6.6D, 3.8D},
        {-9.6D, 35.6D, -1.7D, 3.5D, 4.4D, 3.4D},

        {-4.8D, 21.0D, -2.1D, 4.6D, 9.89D, 4.2D},
        {-4.6D, 31.09D, -1.9D, 4.2D, 7.62D, 3.8D},
        {-4.4D, 38.91D, -1.7D, 3.8D, 5.09D, 3.4D},
        {0.9D, 21.0D, -2.1D, 4.3D, 8.17D, 4.2D},
        {1.1D, 29.37D, -1.9D, 3.9D, 6.26D, 3.8D},
        {1.3D, 35.83D, -1.7D, 3.5D, 4.17D, 3.4D},
        {6.2D, 19.0D, -2.1D, 3.8D, 6.45D, 4.2D},
        {6.4D, 25.65D, -1.9D, 3.4D, 4.9D, 3.8D},
        {6.6D, 30.75D, -1.7D, 3.0D, 3.25D, 3.4D}
    };

    private ZhenshanPalmShape() {
    }

    /** Returns model-space points sampled over the x/y extent of every box, with x mirrored. */
    public static double[][] collisionPoints() {
        List<double[]> points = new ArrayList<>();
        for (double[] b : BOXES) {
            // Each axis is split into ceil(size) equal steps, giving roughly one step per unit or
            // less; for example a width of 4.3 gives 5 steps and 6 x positions, because both box
            // edges are included.
            int xSamples = (int)Math.ceil(b[3]);
            int ySamples = (int)Math.ceil(b[4]);
            for (int xi = 0; xi <= xSamples; ++xi) {
                double x = b[0] + b[3] * xi / xSamples;
                for (int yi = 0; yi <= ySamples; ++yi) {
                    // The z depth is dropped, so points lie on the x/y plane, and x is negated to
                    // mirror the shape.
                    points.add(new double[] {-x, b[1] + b[4] * yi / ySamples});
                }
            }
        }
        return points.toArray(double[][]::new);
    }

    public static Vec3 right(Vec3 forward) {
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // When forward gives an m_82556_ value below 0.001 against world up, the z axis is used
        // instead so right is never degenerate.
        if (right.m_82556_() < 0.001D) {
            right = forward.m_82537_(new Vec3(0.0D, 0.0D, 1.0D));
        }

        return right.m_82541_();
    }

    public static Quaternionf rotation(Vec3 direction) {
        // A direction with an m_82556_ value below 0.001 falls back to +z.
        Vec3 forward = direction.m_82556_() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        Vec3 right = right(forward);
        Vec3 up = right.m_82537_(forward).m_82541_();
        // Right is recomputed from forward and up so all three axes are mutually perpendicular
        // before they form the matrix.
        right = forward.m_82537_(up).m_82541_();
        // JOML takes these arguments column by column, so the columns are right, up and negated
        // forward.
        return new Matrix3f(
            (float)right.f_82479_, (float)right.f_82480_, (float)right.f_82481_,
            (float)up.f_82479_, (float)up.f_82480_, (float)up.f_82481_,
            (float)-forward.f_82479_, (float)-forward.f_82480_, (float)-forward.f_82481_
        ).getNormalizedRotation(new Quaternionf());
    }
}
