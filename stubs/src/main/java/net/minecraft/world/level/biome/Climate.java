// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Climate (not the real class).
package net.minecraft.world.level.biome;

public class Climate {
    private Climate() {
    }

    public static class Sampler {
        /**
         * The real sampler holds climate noise functions, not a seed.
         */
        private final long seed;

        public Sampler(long seed) {
            this.seed = seed;
        }

        public long seed() {
            return this.seed;
        }
    }
}
