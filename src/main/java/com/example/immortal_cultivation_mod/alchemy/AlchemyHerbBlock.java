/*
 * Bush-style herb block that can also be placed on one extra block type and has a fixed outline
 * smaller than a full block.
 */
package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Alchemy plant that can grow on the usual bush soils plus one extra block. */
public final class AlchemyHerbBlock extends BushBlock {
    /**
     * The box is in 1/16-block units: x and z run from 3 to 13 and y from 0 to 14. That gives a
     * centred 10×10 footprint 14 units tall.
     */
    private static final VoxelShape SHAPE = m_49796_(3, 0, 3, 13, 14, 13);

    public AlchemyHerbBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos position) {
        // Accepts every soil the bush superclass allows, plus the one added block type.
        return super.m_6266_(state, level, position) || state.m_60713_(Blocks.f_152544_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position,
            CollisionContext context) {
        // The same shape is returned regardless of state, position or context.
        return SHAPE;
    }
}
