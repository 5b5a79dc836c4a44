// Stand-in for Minecraft 1.20.1's net.minecraft.world.RandomSequences (not the real class).
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class RandomSequences {
    private final long worldSeed;
    private final Map<ResourceLocation, RandomSource> sequences = new HashMap<>();

    public RandomSequences(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    public RandomSource m_287214_(ResourceLocation id) {
        // Seeded by world seed XOR id hash, unlike Minecraft's seeding, so values differ.
        return this.sequences.computeIfAbsent(id, k -> RandomSource.m_216335_(this.worldSeed ^ k.toString().hashCode()));
    }
}
