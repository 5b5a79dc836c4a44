// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState (not the real class).
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** A level's seeded state of world generation: its climate sampler and its noises, each seeded from the seed and its id. */
public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;
    private final Map<ResourceLocation, NormalNoise> noises = new ConcurrentHashMap<>();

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

    /** The noise of the id for this seed, made on first use. */
    public NormalNoise getOrCreateNoise(ResourceLocation id, NormalNoise.NoiseParameters parameters) {
        // Minecraft derives each noise's seed from the id by a positional random factory, so
        // values here differ for the same seed.
        return this.noises.computeIfAbsent(id, key -> NormalNoise.create(RandomSource.m_216335_(this.seed ^ (long) key.toString().hashCode() * 0x9E3779B97F4A7C15L), parameters));
    }
}
