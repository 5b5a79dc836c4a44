/*
 * Computes the shape of a crescent qi blade drawn along a parameter t from -1 to 1. The blade is
 * cut into sections whose on/off state is kept in a 128-bit mask. Radius sets the blade's
 * thickness, taper and reach. crescent turns t into a world position from an origin, a forward
 * direction and an axis picked by stage. color maps a particle name to an RGB colour.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.world.phys.Vec3;

public final class ExternalQiVfxShape {
    public static final double MAX_RADIUS = 32.0;

    /**
     * Holds 128 section bits in two longs: sections 0 to 63 use low and sections 64 to 127 use
     * high. Each change returns a new mask and leaves the receiver as it was.
     */
    public record BladeMask(long low, long high) {
        public boolean active(int section) {
            return section < 64
                    ? (low & (1L << section)) != 0L
                    : (high & (1L << (section - 64))) != 0L;
        }

        public BladeMask without(int section) {
            return section < 64
                    ? new BladeMask(low & ~(1L << section), high)
                    : new BladeMask(low, high & ~(1L << (section - 64)));
        }

        public BladeMask with(int section) {
            return section < 64
                    ? new BladeMask(low | (1L << section), high)
                    : new BladeMask(low, high | (1L << (section - 64)));
        }

        public BladeMask and(BladeMask other) {
            return new BladeMask(low & other.low, high & other.high);
        }

        public boolean empty() {
            return low == 0 && high == 0;
        }
    }

    /**
     * Sets all 128 bits, including bits past sectionCount, which allSections leaves clear.
     */
    public static final BladeMask ALL_SECTIONS = new BladeMask(-1L, -1L);

    private ExternalQiVfxShape() {
    }

    public static int sectionCount(double radius) {
        return 36;
    }

    /**
     * Maps a section index to its start t, with each section 2/36 wide: particle 0 gives -1, 18
     * gives 0, and 36 gives 1, so particleEnd of the last section is 1.
     */
    public static double particleStart(double radius, int particle) {
        return -1.0 + 2.0 * particle / sectionCount(radius);
    }

    public static double particleEnd(double radius, int particle) {
        return particleStart(radius, particle + 1);
    }

    /**
     * Inverts particleStart: t = 0 gives floor(18) = 18. The clamp sends t = 1 (raw 36) to section
     * 35 and anything below -1 to section 0.
     */
    public static int section(double radius, double t) {
        int count = sectionCount(radius);
        return GameApi.clamp((int) Math.floor((t + 1.0) * count * 0.5), 0, count - 1);
    }

    public static BladeMask allSections(double radius) {
        int count = sectionCount(radius);
        // The guard avoids 1L << 64, which Java would treat as 1L << 0. With 36 sections this sets
        // bits 0 to 35 and leaves higher at 0.
        long lower = count >= 64 ? -1L : (1L << count) - 1L;
        long higher = count == 128 ? -1L : count > 64 ? (1L << (count - 64)) - 1L : 0L;
        return new BladeMask(lower, higher);
    }

    public static boolean sectionActive(BladeMask mask, double radius, double t) {
        return mask.active(section(radius, t));
    }

    /**
     * The radius is clamped to 32, then the result is scaled by the radius itself when it is below
     * 1. Radius 5 gives 1.3, radius 0.5 gives 0.85 × 0.5 = 0.425, and 0 or less gives 0.
     */
    public static double halfThickness(double radius) {
        double clamped = GameApi.clamp(radius, 0.0, MAX_RADIUS);
        return (0.8 + clamped * 0.10) * Math.min(1.0, Math.max(0.0, radius));
    }

    public static double tipExtension(double radius) {
        return halfThickness(radius) * 2.0;
    }

    public static double bladeReach(double radius) {
        return radius + tipExtension(radius);
    }

    /**
     * Inside the shoulder (0.6 × radius) the taper is a parabola that falls to 0.64. Past it, the
     * taper falls linearly from 0.64 to 0 at the reach, so the two parts meet. Radius 5, t = 0.5:
     * reach 7.6, along 3.8, shoulder 3, giving 0.64 × 3.8/4.6 ≈ 0.53.
     */
    public static double bladeTaper(double radius, double t) {
        double reach = bladeReach(radius);
        double along = Math.abs(t) * reach;
        double shoulder = radius * 0.6;
        if (along <= shoulder) {
            double local = along / Math.max(0.001, radius);
            return Math.max(0.0, 1.0 - local * local);
        }
        double tipProgress = GameApi.clamp((reach - along) / (reach - shoulder), 0.0, 1.0);
        return 0.64 * tipProgress;
    }

    /**
     * Takes the cross product of up and forward. When forward is nearly vertical, that product is
     * almost zero and cannot be normalised, so a fixed x axis is used instead.
     */
    public static Vec3 right(Vec3 forward) {
        Vec3 lateral = new Vec3(0.0, 1.0, 0.0).m_82537_(forward);
        if (lateral.m_82556_() < 1.0e-6) {
            return new Vec3(1, 0, 0);
        }
        return lateral.m_82541_();
    }

    /**
     * floorMod keeps negative stages in the 0 to 2 cycle, so stage -1 maps to 2 and uses the flat
     * lateral axis. Stages 0 and 1 give the two diagonals.
     */
    public static Vec3 axis(Vec3 forward, int stage) {
        Vec3 lateral = right(forward);
        Vec3 vertical = forward.m_82537_(lateral).m_82541_();
        return switch (Math.floorMod(stage, 3)) {
            case 0 -> lateral.m_82549_(vertical).m_82541_();
            case 1 -> lateral.m_82546_(vertical).m_82541_();
            default -> lateral;
        };
    }

    /**
     * Moves along the axis by t × reach, then pulls back along forward by a bend that grows with
     * t². The centre therefore leads and the ends trail. The bend is capped at 0.9 once the radius
     * passes about 4.1.
     */
    public static Vec3 crescent(Vec3 origin, Vec3 forward, Vec3 axis, double radius, double t) {
        double clamped = GameApi.clamp(t, -1.0, 1.0);
        double tip = bladeReach(radius);
        double curve = Math.min(0.9, radius * 0.22) * clamped * clamped;
        return origin.m_82549_(axis.m_82490_(clamped * tip)).m_82546_(forward.m_82490_(curve));
    }

    /**
     * Any name not listed falls to the default colour.
     */
    public static int color(String particle) {
        return switch (particle) {
            case "method_qi_fire" -> 0xFF9655;
            case "method_qi_wood" -> 0x83DC9A;
            case "method_qi_earth" -> 0xD7AC78;
            case "method_qi_metal" -> 0xF4D48A;
            case "method_qi_water" -> 0x66AFE8;
            case "method_qi_thunder" -> 0xB5A2FA;
            case "method_qi_ice" -> 0xADEAF6;
            case "method_qi_wind" -> 0x8FE0C7;
            case "method_qi_light" -> 0xFFE9AF;
            case "method_qi_dark" -> 0x9A84C9;
            case "method_qi_blood" -> 0xE45B70;
            default -> 0x94D9E9;
        };
    }
}
