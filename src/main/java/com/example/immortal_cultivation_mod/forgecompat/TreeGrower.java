/*
 * Grows a sapling into a tree: a random height is drawn, the column above the sapling is checked,
 * then logs are set from the sapling upward and four layers of leaves are laid around the top log,
 * each only where the block is air or replaceable. A blocked column leaves the world untouched and
 * reports failure.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.grower.AbstractTreeGrower;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * A sapling's grower: a straight trunk of baseHeight plus up to randomHeight logs, crowned by a
 * rounded layer of leaves. The tree grows only when the trunk's column is free (air or
 * replaceable), and the sapling itself becomes the first log.
 */
public class TreeGrower extends AbstractTreeGrower {
    private final String name;
    private final Supplier<BlockState> log;
    private final Supplier<BlockState> leaves;
    private final int baseHeight;
    private final int randomHeight;

    public TreeGrower(String name, Supplier<BlockState> log, Supplier<BlockState> leaves, int baseHeight, int randomHeight) {
        this.name = name;
        this.log = log;
        this.leaves = leaves;
        // At least one log, so the top position height - 1 is never below the sapling.
        this.baseHeight = Math.max(1, baseHeight);
        this.randomHeight = Math.max(0, randomHeight);
    }

    public String name() {
        return name;
    }

    @Override
    public boolean m_213817_(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random) {
        // The height is baseHeight plus 0 to randomHeight inclusive, so base 4 with random 2 gives
        // 4, 5 or 6.
        int height = baseHeight + (randomHeight > 0 ? random.m_188503_(randomHeight + 1) : 0);
        // Checks from one above the sapling up to one above the last log, one block of headroom;
        // the sapling's own block is not checked because it turns into the first log.
        for (int y = 1; y <= height + 1; y++) {
            if (!free(level, pos.m_6630_(y))) {
                return false;
            }
        }
        BlockState logState = log.get();
        BlockState leafState = leaves.get();
        // Logs start at y 0, replacing the sapling, and stop at height - 1.
        for (int y = 0; y < height; y++) {
            level.m_7731_(pos.m_6630_(y), logState, 3);
        }
        // The leaf layers are centred on the top log, not on the block above it.
        BlockPos top = pos.m_6630_(height - 1);
        for (int dy = -2; dy <= 1; dy++) {
            // The two lower layers (dy -2 and -1) span 5 by 5, the upper two (dy 0 and 1) 3 by 3;
            // a height of 5 puts the wide layers at y 2 and 3 and the narrow ones at y 4 and 5.
            int radius = dy <= -1 ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Layer corners are trimmed, at random on the wide layers.
                    boolean corner = Math.abs(dx) == radius && Math.abs(dz) == radius;
                    // Narrow layers lose all four corners; each wide-layer corner is kept on a
                    // coin flip.
                    if (corner && (radius == 1 || random.m_188503_(2) == 0)) {
                        continue;
                    }
                    BlockPos leafPos = top.m_7918_(dx, dy, dz);
                    // Leaves go only where free holds, so positions that fail the check keep their
                    // block.
                    if (free(level, leafPos)) {
                        level.m_7731_(leafPos, leafState, 3);
                    }
                }
            }
        }
        return true;
    }

    /**
     * A position counts as free when its block is air or can be replaced.
     */
    private static boolean free(ServerLevel level, BlockPos pos) {
        BlockState existing = level.m_8055_(pos);
        return existing.m_60795_() || existing.m_247087_();
    }
}
