package com.example.immortal_cultivation_mod.worldgen;

/**
 * Marks, per thread, that an abandoned spirit mine is being laid out, so the mineshaft pieces made
 * meanwhile know they belong to one. Scopes nest: each begin needs its end.
 */
public final class AbandonedSpiritMineGeneration {
    /**
     * The int[] holder is changed in place, so the ThreadLocal is never set again. Each thread
     * keeps its own depth.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private AbandonedSpiritMineGeneration() {
    }

    public static void begin() {
        DEPTH.get()[0]++;
    }

    public static void end() {
        int[] depth = DEPTH.get();
        // An end without a matching begin leaves the count at 0 instead of going negative.
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }
}
