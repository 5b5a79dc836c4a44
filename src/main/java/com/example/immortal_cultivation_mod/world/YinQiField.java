package com.example.immortal_cultivation_mod.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The yin qi and spirit qi spread over a world: smooth value noise seeded by the world seed, so
 * the same place always reads the same, with yin rising at night, underground and in the Nether.
 * Yin is 0 to 15; spirit qi is 0 to 100.
 */
public final class YinQiField {
    /**
     * Different salts give yin and qi unrelated noise from the same world seed.
     */
    private static final long YIN_SALT = 0x59494E5149L;
    private static final long QI_SALT = 0x4C494E4751L;
    /**
     * Lattice spacing in blocks: yin changes over about 48 blocks, qi over a broader 96.
     */
    private static final double YIN_CELL = 48.0D;
    private static final double QI_CELL = 96.0D;

    private YinQiField() {}

    public static int sample(ServerLevel level, BlockPos pos) {
        // Only x and z feed the noise. Height adds to yin separately below.
        double noise = noise(level.m_7328_() ^ YIN_SALT, pos.m_123341_() / YIN_CELL, pos.m_123343_() / YIN_CELL);
        // Squaring keeps the noise part within 0..10 and weighted toward low values. Noise 0.5
        // gives 2.5, which rounds to 3.
        int yin = (int) Math.round(noise * noise * 10.0D);
        // Below y 0 adds 3 and below 40 adds 1. The two never stack.
        if (pos.m_123342_() < 0) {
            yin += 3;
        } else if (pos.m_123342_() < 40) {
            yin += 1;
        }
        if (level.m_46462_()) {
            yin += 2;
        }
        // With full noise and every bonus the sum is 10+3+2+4 = 19, which the clamp cuts to 15.
        if (Level.f_46429_.equals(level.m_46472_())) {
            yin += 4;
        }
        return Math.max(0, Math.min(15, yin));
    }

    public static int sampleQi(ServerLevel level, BlockPos pos) {
        double noise = noise(level.m_7328_() ^ QI_SALT, pos.m_123341_() / QI_CELL, pos.m_123343_() / QI_CELL);
        // Squared so rich spots are rare: most land sits below 25, peaks reach 100.
        return Math.max(0, Math.min(100, (int) Math.round(noise * noise * 100.0D)));
    }

    /** size x size samples spaced step blocks apart around center, row by row (north to south, west to east). */
    public static List<Integer> sampleGrid(ServerLevel level, BlockPos center, int size, int step) {
        // A size of 0 or less gives an empty list, because the loops never run.
        List<Integer> values = new ArrayList<>(size * size);
        forGrid(center, size, step, pos -> values.add(sample(level, pos)));
        return values;
    }

    public static List<Integer> sampleQiGrid(ServerLevel level, BlockPos center, int size, int step) {
        List<Integer> values = new ArrayList<>(size * size);
        forGrid(center, size, step, pos -> values.add(sampleQi(level, pos)));
        return values;
    }

    private static void forGrid(BlockPos center, int size, int step, java.util.function.Consumer<BlockPos> action) {
        // Integer halving centres odd sizes exactly: size 5 with step 4 covers offsets -8..8. Even
        // sizes lean one step negative: size 4 covers -2..1 steps.
        int half = size / 2;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                // Every grid point keeps the centre's height, so yin's depth bonus is the same
                // across the grid.
                action.accept(new BlockPos(center.m_123341_() + (column - half) * step, center.m_123342_(),
                        center.m_123343_() + (row - half) * step));
            }
        }
    }

    /** Value noise in 0..1, smoothly interpolated between hashed lattice points. */
    private static double noise(long seed, double x, double z) {
        // floor rather than a cast, so negative coordinates go to the cell below: -0.5 goes to -1,
        // not 0.
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        // Eased fractions give zero slope at lattice points, so neighbouring cells join without
        // creases.
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double top = lerp(fx, lattice(seed, x0, z0), lattice(seed, x0 + 1, z0));
        double bottom = lerp(fx, lattice(seed, x0, z0 + 1), lattice(seed, x0 + 1, z0 + 1));
        return lerp(fz, top, bottom);
    }

    private static double lattice(long seed, int x, int z) {
        // The same seed and lattice point always hash the same, so the field reads the same across
        // loads.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits over 2^53 give a double in [0, 1), never 1.
        return (h >>> 11) / (double) (1L << 53);
    }

    private static double smooth(double t) {
        // 0 at 0, 0.5 at 0.5 and 1 at 1, with flat ends. At 0.25 it gives 0.15625.
        return t * t * (3.0D - 2.0D * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}
