// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldgenRandom (not the real class).
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

/** The seeded random structures and features draw from. */
public class WorldgenRandom implements RandomSource {
    private final Random random;

    /**
     * Takes one long from the source as a seed and keeps no link to it; Minecraft's wraps the
     * given source and draws every value from it.
     */
    public WorldgenRandom(RandomSource seedSource) {
        this(seedSource.m_188505_());
    }

    public WorldgenRandom(long seed) {
        this.random = new Random(seed);
    }

    public void m_190068_(long levelSeed, int chunkX, int chunkZ) {
        this.random.setSeed(levelSeed);
        long a = this.random.nextLong() | 1L;
        long b = this.random.nextLong() | 1L;
        this.random.setSeed((long) chunkX * a + (long) chunkZ * b ^ levelSeed);
    }

    /** setLargeFeatureWithSalt */
    public void m_190058_(long levelSeed, int regionX, int regionZ, int salt) {
        this.random.setSeed((long) regionX * 341873128712L + (long) regionZ * 132897987541L + levelSeed + (long) salt);
    }

    @Override
    public void m_188584_(long seed) {
        this.random.setSeed(seed);
    }

    @Override
    public int m_188502_() {
        return this.random.nextInt();
    }

    @Override
    public int m_188503_(int bound) {
        return this.random.nextInt(bound);
    }

    @Override
    public long m_188505_() {
        return this.random.nextLong();
    }

    @Override
    public boolean m_188499_() {
        return this.random.nextBoolean();
    }

    @Override
    public float m_188501_() {
        return this.random.nextFloat();
    }

    @Override
    public double m_188500_() {
        return this.random.nextDouble();
    }

    @Override
    public double m_188583_() {
        return this.random.nextGaussian();
    }
}
