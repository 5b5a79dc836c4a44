// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeManager (not the real class).
package net.minecraft.world.level.biome;

public class BiomeManager {
    public static long m_47877_(long seed) {
        // Vanilla takes a SHA-256 hash of the seed, so the results differ.
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= h >>> 31;
        return h * 0xBF58476D1CE4E5B9L;
    }
}
