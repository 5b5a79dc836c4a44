/*
 * A wild plant block that can sit only on a fixed set of floors and has a slightly narrowed,
 * full-height outline.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WildNuomiPlantBlock extends BushBlock {
    /**
     * Sizes are in sixteenths of a block: one sixteenth inset on each horizontal side, full block
     * height.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);

    public WildNuomiPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean m_6266_(BlockState floor, BlockGetter level, BlockPos pos) {
        // Allowed floors are blocks in BlockTags.f_144274_ plus three named blocks; any other
        // floor fails the placement check that BushBlock relies on.
        return floor.m_204336_(BlockTags.f_144274_) || floor.m_60713_(Blocks.f_220864_)
                || floor.m_60713_(Blocks.f_152544_) || floor.m_60713_(Blocks.f_50093_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
