// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext (not the real class).
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    private final WorldGenLevel level;
    private final ChunkGenerator chunkGenerator;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;

    /**
     * Drops topFeature, which Minecraft keeps and returns from topFeature(); this stub has no such
     * getter.
     */
    public FeaturePlaceContext(Optional<?> topFeature, WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin, FC config) {
        this.level = level;
        this.chunkGenerator = chunkGenerator;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public WorldGenLevel m_159774_() {
        return this.level;
    }

    public ChunkGenerator m_159775_() {
        return this.chunkGenerator;
    }

    public RandomSource m_225041_() {
        return this.random;
    }

    public BlockPos m_159777_() {
        return this.origin;
    }

    public FC m_159778_() {
        return this.config;
    }
}
