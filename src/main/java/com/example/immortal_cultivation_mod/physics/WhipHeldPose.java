/*
 * Gives the held whip's shape. deployment is a 0-to-1 envelope over time, and coil resamples an
 * authored polyline into the SEGMENTS + 1 points that WhipRope.hold copies.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WhipHeldPose {
    /**
     * Eases from releaseFrom to 1 over 0.12, holds until 0.65, then eases to 0 by 1.05. For
     * example, 0.06 with releaseFrom 0.5 gives 0.75.
     */
    public static double deployment(double seconds, double releaseFrom) {
        if (seconds < 0.0 || seconds >= 1.05) {
            return 0.0;
        }
        if (seconds < 0.12) {
            return releaseFrom + (1.0 - releaseFrom) * smooth(seconds / 0.12);
        }
        if (seconds <= 0.65) {
            return 1.0;
        }
        return 1.0 - smooth((seconds - 0.65) / 0.4);
    }

    public static Vec3[] coil(List<Vec3> authored) {
        return coil(authored, WhipRope.LENGTH);
    }

    /**
     * Points are spaced evenly by arc length, then scaled about the first point by length /
     * authoredLength. This needs at least two points and a nonzero total length.
     */
    public static Vec3[] coil(List<Vec3> authored, double length) {
        double[] distance = new double[authored.size()];
        for (int i = 1; i < distance.length; i++) {
            distance[i] = distance[i - 1] + authored.get(i).m_82554_(authored.get(i - 1));
        }
        double authoredLength = distance[distance.length - 1];
        Vec3 origin = GameApi.getFirst(authored);
        Vec3[] result = new Vec3[WhipRope.SEGMENTS + 1];
        int upper = 1;
        for (int i = 0; i < result.length; i++) {
            double target = authoredLength * i / WhipRope.SEGMENTS;
            while (upper < distance.length - 1 && distance[upper] < target) {
                upper++;
            }
            double local = (target - distance[upper - 1])
                    / Math.max(1.0e-9, distance[upper] - distance[upper - 1]);
            Vec3 authoredPoint = authored
                    .get(upper - 1)
                    .m_165921_(authored.get(upper), local);
            result[i] = origin.m_82549_(authoredPoint.m_82546_(origin)
                    .m_82490_(length / authoredLength));
        }
        return result;
    }

    private static double smooth(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private WhipHeldPose() {
    }
}
