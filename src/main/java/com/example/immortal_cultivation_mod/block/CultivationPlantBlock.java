package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A spirit herb growing on the usual bush soils; it has no collision and breaks at once. */
public class CultivationPlantBlock extends BushBlock {
    /**
     * In sixteenths of a block: 12 wide and centred (2 to 14), 13 tall, so the outline stays
     * inside one block.
     */
    private static final VoxelShape SHAPE = m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 13.0D, 14.0D);

    public CultivationPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The same shape for every state and position, so nothing here depends on the block state.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
