// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (not the real class).
package net.minecraft.util;

import net.minecraft.core.Vec3i;

public class Mth {
    /** sin */
    public static float m_14031_(float value) {
        // Computes the exact sine, unlike Minecraft, which reads a 65536-entry lookup table, so
        // results here can differ slightly from the game's.
        return (float) Math.sin(value);
    }

    /** cos */
    public static float m_14089_(float value) {
        // Exact cosine as well, where Minecraft uses the same lookup table.
        return (float) Math.cos(value);
    }

    /** sqrt */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** floor(float) */
    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    /** floor(double) */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** ceil(float) */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** ceil(double) */
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(double) */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** wrapDegrees(float) */
    public static float m_14177_(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) {
            d -= 360.0F;
        }
        if (d < -180.0F) {
            d += 360.0F;
        }
        return d;
    }

    /** degreesDifference */
    public static float m_14118_(float from, float to) {
        return m_14177_(to - from);
    }

    /** approach */
    public static float m_14121_(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? m_14036_(current + step, current, target) : m_14036_(current - step, target, current);
    }

    /** frac(float) */
    public static float m_14187_(float value) {
        return value - (float) m_14143_(value);
    }

    /** atan2 */
    public static double m_14136_(double y, double x) {
        // Exact here, while Minecraft's atan2 uses its own table-based approximation.
        return Math.atan2(y, x);
    }

    /** lerp(float) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerp(double) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** lerpInt */
    public static int m_269140_(float delta, int start, int end) {
        return start + m_14143_(delta * (float) (end - start));
    }

    /** rotLerp */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    /** equal(double) */
    public static boolean m_14082_(double a, double b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    /** absMax */
    public static double m_14005_(double a, double b) {
        return Math.max(Math.abs(a), Math.abs(b));
    }

    /** nextInt / randomBetweenInclusive */
    public static int m_216271_(RandomSource random, int min, int max) {
        return random.m_188503_(max - min + 1) + min;
    }

    /** getSeed(x, y, z) */
    public static long m_14130_(int x, int y, int z) {
        long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    /** getSeed(Vec3i) */
    public static long m_14057_(Vec3i pos) {
        return m_14130_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** hsvToRgb: packed 0xRRGGBB. */
    public static int m_14169_(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r;
        float g;
        float b;
        // A negative hue wraps round to a sector here, while Minecraft's version throws for any
        // sector outside 0 to 5.
        switch (sector < 0 ? sector + 6 : sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        int ri = m_14045_((int) (r * 255.0F), 0, 255);
        int gi = m_14045_((int) (g * 255.0F), 0, 255);
        int bi = m_14045_((int) (b * 255.0F), 0, 255);
        return ri << 16 | gi << 8 | bi;
    }
}
