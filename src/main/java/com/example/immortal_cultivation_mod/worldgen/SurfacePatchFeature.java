/*
 * Lays a roughly round patch of one block over the generated surface. For each column within the
 * radius it finds the top block and replaces it and the blocks below it, down to the configured
 * depth. Columns on the outer ring are skipped at random half the time.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * Replaces the top solid blocks in a roughly round patch around the origin with the configured
 * block. The edge is frayed at random so patches do not look stamped. Liquids are left alone.
 */
public class SurfacePatchFeature extends Feature<SurfacePatchConfiguration> {
    public SurfacePatchFeature(Codec<SurfacePatchConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<SurfacePatchConfiguration> context) {
        SurfacePatchConfiguration config = context.m_159778_();
        Block block = BuiltInRegistries.f_256975_.m_7745_(config.block());
        // An id that is not in the block registry resolves to air, so a bad id and an explicit air
        // both end the feature with nothing placed.
        if (block == null || block == Blocks.f_50016_) {
            return false;
        }
        BlockState patch = block.m_49966_();
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        BlockPos origin = context.m_159777_();
        int radius = config.radius();
        boolean placed = false;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int distanceSq = dx * dx + dz * dz;
                if (distanceSq > radius * radius) {
                    continue;
                }
                // Only the outer ring is thinned, where distance squared is above (radius-1)^2.
                // With radius 4, dx 3 and dz 2 give 13, which is between 9 and 16, so that column
                // is skipped on a 50/50 roll.
                if (distanceSq > (radius - 1) * (radius - 1) && random.m_188503_(2) == 0) {
                    continue;
                }
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                // The worldgen surface height is the first free y above the column, so minus one
                // is its top block.
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                for (int depth = 0; depth < config.depth(); depth++) {
                    BlockPos pos = new BlockPos(x, top - depth, z);
                    BlockState current = level.m_8055_(pos);
                    // The column stops at the first air or fluid-holding block, so depth only
                    // counts an unbroken run of dry blocks from the top.
                    if (current.m_60795_() || !current.m_60819_().m_76178_()) {
                        break;
                    }
                    level.m_7731_(pos, patch, 2);
                    placed = true;
                }
            }
        }
        return placed;
    }
}
