// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState (not the real class).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed);
    }

    public Climate.Sampler m_224579_() {
        return this.sampler;
    }

    public long seed() {
        return this.seed;
    }
}
