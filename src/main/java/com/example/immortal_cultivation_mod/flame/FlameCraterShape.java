/*
 * Builds a seeded crater. seed folds a UUID into a long. reach gives, per block column, the
 * vertical half-height of a roughly ellipsoidal cavity, whose horizontal rim is scaled to between
 * 0.7 and 1.0 of the radius by angular waves and smooth value noise. mix is the shared 64-bit bit
 * mixer that the aftermath styling also uses, and every result depends only on the inputs, so the
 * same seed always gives the same crater.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Deterministic crater shape derived from a seed. */
public final class FlameCraterShape {
    public static long seed(UUID identity) {
        // Rotating the low half before the xor gives a different result from a plain xor, which
        // would be 0 whenever both halves are equal.
        return identity.getMostSignificantBits() ^ Long.rotateLeft(identity.getLeastSignificantBits(), 17);
    }

    /** Vertical half-extent of the crater at the given column, or NaN outside its jagged rim. */
    public static double reach(Vec3 center, BlockPos column, double radius, long seed) {
        // Offsets are measured from the column's block centre to the crater center.
        double dx = column.m_123341_() + .5 - center.f_82479_, dz = column.m_123343_() + .5 - center.f_82481_;
        // Shifting right by 11 keeps 53 bits, and the factor scales them so that phase spans
        // roughly 0 to 6.28.
        double phase = (mix(seed) >>> 11) * 6.975736996017264e-16, angle = Math.atan2(dz, dx);
        // The noise grid uses cells of radius*0.14 blocks, with a minimum of 1; radius 20 gives
        // 2.8-block cells.
        double noise = noise(dx / Math.max(1, radius * .14), dz / Math.max(1, radius * .14), seed);
        // Three-lobed and five-lobed angular waves plus noise vary the scale around 0.87, clamped
        // so the rim stays between 0.7 and 1.0 times the radius.
        double scale = GameApi.clamp(.87 + .075 * Math.sin(angle * 3 + phase) + .055 * Math.sin(angle * 5 - phase * 1.7)
                + .035 * noise, .7, 1.0);
        // Dividing the squared distance by the squared scale stretches the rim; radius 10, scale
        // 0.9 and distance 6 give remaining 100-44.4=55.6 and a reach of about 7.46, while
        // distance 9.5 gives 100-111.4 and NaN.
        double remaining = radius * radius - (dx * dx + dz * dz) / (scale * scale);
        return remaining < 0 ? Double.NaN : Math.sqrt(remaining);
    }

    public static long mix(long value) {
        // Each xor-shift-multiply step spreads every input bit across the output, so adjacent
        // seeds or regions give unrelated values.
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private static double noise(double x, double z, long seed) {
        // Value noise: floor picks the grid cell, smoothstep eases the fractional parts, and the
        // four corner grains are blended bilinearly, giving a result in [-1,1).
        int cellX = (int) Math.floor(x), cellZ = (int) Math.floor(z);
        double tx = x - cellX, tz = z - cellZ;
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = grain(cellX, cellZ, seed), b = grain(cellX + 1, cellZ, seed);
        double c = grain(cellX, cellZ + 1, seed), d = grain(cellX + 1, cellZ + 1, seed);
        return (a + (b - a) * tx) * (1 - tz) + (c + (d - c) * tx) * tz;
    }

    private static double grain(int x, int z, long seed) {
        // The multiplications bind before the xor, so each corner coordinate is scaled and then
        // mixed into the seed; 53 bits times 2^-52 give [0,2), and subtracting 1 gives [-1,1).
        return (mix(seed ^ x * 73428767L ^ z * 912931L) >>> 11)
                * 0x1.0p-52d - 1;
    }

    private FlameCraterShape() {}
}
