// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (not the real class).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The "minecraft:noise" generator: each block from its noise settings' final density (no aquifers, no surface rules). */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final NoiseGeneratorSettings settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, NoiseGeneratorSettings settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    public BlockState stateAt(int x, int y, int z, RandomState random) {
        if (y < this.settings.minY() || y >= this.settings.minY() + this.settings.height()) {
            return Blocks.f_50016_.m_49966_();
        }
        if (this.settings.finalDensity().compute(x, y, z, random) > 0.0D) {
            return this.settings.defaultBlock();
        }
        return y < this.settings.seaLevel() ? this.settings.defaultFluid() : Blocks.f_50016_.m_49966_();
    }

    @Override
    public int m_6337_() {
        return this.settings.seaLevel();
    }

    /**
     * The minimum y is not overridden, so it stays -64 for any settings, while Minecraft's
     * generator reports the settings' minY.
     */
    @Override
    public int terrainTop() {
        return this.settings.minY() + this.settings.height() - 1;
    }
}
