/*
 * Provides geometry and timing helpers for combat-impact visuals. `basis` turns a direction into a
 * frame of three perpendicular unit vectors, which `ringPoint` and `behind` use to place points.
 * `delay` and `elapsed` stagger each `Stage` by intensity. `variation` gives repeatable
 * pseudo-random values from a seed and an index.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

public final class CombatImpactShapes {
    public enum Stage { FLASH, SHOCKWAVE, CRACK, DEBRIS, DUST, FALLING_ENERGY }
    public record Basis(Vec3 forward, Vec3 right, Vec3 up) {}

    private CombatImpactShapes() {}

    public static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    public static Basis basis(Vec3 direction) {
        // A null, non-finite or near-zero direction falls back to +Z, so the cross products below
        // never work on a zero vector.
        Vec3 forward = finite(direction) && direction.m_82556_() > 1.0e-8 ? direction.m_82541_() : new Vec3(0, 0, 1);
        // When forward is almost parallel to the usual reference (second component above 0.95 in
        // size), the other axis is used. Otherwise the cross product would shrink toward zero
        // before it is normalised.
        Vec3 reference = Math.abs(forward.f_82480_) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = reference.m_82537_(forward).m_82541_();
        return new Basis(forward, right, forward.m_82537_(right).m_82541_());
    }

    public static double delay(Stage stage, float intensity) {
        // Below intensity 0.8, every stage starts at once except `FALLING_ENERGY` at 6. At 0.8 or
        // above, stages start in sequence at 0, 1, 2, 3, 4 and 6.
        if (intensity < 0.8F) return stage == Stage.FALLING_ENERGY ? 6.0 : 0.0;
        return switch (stage) {
            case FLASH -> 0.0;
            case SHOCKWAVE -> 1.0;
            case CRACK -> 2.0;
            case DEBRIS -> 3.0;
            case DUST -> 4.0;
            case FALLING_ENERGY -> 6.0;
        };
    }

    /**
     * The result is negative before the stage has started. For example, `DUST` at intensity 1.0
     * and age 2.5 gives 2.5 - 4 = -1.5.
     */
    public static double elapsed(Stage stage, float intensity, double age) {
        return age - delay(stage, intensity);
    }

    public static Vec3 ringPoint(Vec3 center, Basis basis, double radius, double angle) {
        return center.m_82549_(basis.right.m_82490_(Math.cos(angle) * radius))
                .m_82549_(basis.up.m_82490_(Math.sin(angle) * radius));
    }

    public static Vec3 behind(Vec3 contact, Basis basis, double targetWidth, double distance) {
        // The offset along forward is at least 0.25 and never shrinks for a negative distance. For
        // example, width 0.1 and distance -1 give 0.25.
        return contact.m_82549_(basis.forward.m_82490_(Math.max(0.25, targetWidth) + Math.max(0.0, distance)));
    }

    /**
     * Integer multiplications wrap on overflow, which is part of the mixing. Masking off the sign
     * bit keeps the result between 0 and 1 inclusive, and the same seed and index always return
     * the same value.
     */
    public static double variation(int seed, int index) {
        int value = seed ^ (index * 0x9E3779B9);
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        value *= 0x846ca68b;
        value ^= value >>> 16;
        return (value & Integer.MAX_VALUE) / (double) Integer.MAX_VALUE;
    }
}
