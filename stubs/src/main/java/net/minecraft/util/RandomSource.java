// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (not the real class).
package net.minecraft.util;

import java.util.Random;

/** A seeded source of random numbers. */
public interface RandomSource {
    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        return new Seeded(seed);
    }

    /** create() */
    static RandomSource m_216327_() {
        return new Seeded(System.nanoTime() ^ 0x5DEECE66DL);
    }

    /** setSeed */
    void m_188584_(long seed);

    /** nextInt() */
    int m_188502_();

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextIntBetweenInclusive */
    default int m_216339_(int min, int max) {
        return m_188503_(max - min + 1) + min;
    }

    /** nextLong */
    long m_188505_();

    /** nextBoolean */
    boolean m_188499_();

    /** nextFloat */
    float m_188501_();

    /** nextDouble */
    double m_188500_();

    /** nextGaussian */
    double m_188583_();

    /** triangle: mode plus a spread that is more likely near the mode. */
    default double m_216328_(double mode, double deviation) {
        return mode + deviation * (m_188500_() - m_188500_());
    }

    /** The stand-in's implementation: java.util.Random with the given seed. */
    final class Seeded implements RandomSource {
        private final Random random;

        public Seeded(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int m_188502_() {
            return random.nextInt();
        }

        @Override
        public int m_188503_(int bound) {
            if (bound <= 0) {
                throw new IllegalArgumentException("Bound must be positive");
            }
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public double m_188583_() {
            return random.nextGaussian();
        }
    }
}
