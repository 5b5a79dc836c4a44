// Stand-in for Minecraft 1.20.1's net.minecraft.core.QuartPos (not the real class).
package net.minecraft.core;

/** Biome-grid coordinates: one quart is four blocks. */
public final class QuartPos {
    private QuartPos() {
    }

    /** fromBlock */
    public static int m_175400_(int blockCoord) {
        return blockCoord >> 2;
    }
}
