// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeSource (not the real class).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Hands out the biome at a quart position; the plain source (vanilla's fixed one) has one biome everywhere. */
public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public Holder<Biome> m_203407_(int x, int y, int z, net.minecraft.world.level.biome.Climate.Sampler sampler) {
        return this.biome;
    }
}
