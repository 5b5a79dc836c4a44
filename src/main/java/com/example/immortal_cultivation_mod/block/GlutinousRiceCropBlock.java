/*
 * Defines a crop block whose seed item is NUOMI_SEED and whose shape grows with the stage value
 * returned by m_52305_.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class GlutinousRiceCropBlock extends CropBlock {
    /**
     * Eight boxes in sixteenths of a block, one for each stage from 0 to 7, so m_52305_ must stay
     * within that range. The height rises from 3 to 16, and the footprint widens at stages 5 and
     * 7.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[]{
            m_49796_(3.0, 0.0, 3.0, 13.0, 3.0, 13.0),
            m_49796_(3.0, 0.0, 3.0, 13.0, 5.0, 13.0),
            m_49796_(3.0, 0.0, 3.0, 13.0, 7.0, 13.0),
            m_49796_(3.0, 0.0, 3.0, 13.0, 9.0, 13.0),
            m_49796_(3.0, 0.0, 3.0, 13.0, 11.0, 13.0),
            m_49796_(2.0, 0.0, 2.0, 14.0, 13.0, 14.0),
            m_49796_(2.0, 0.0, 2.0, 14.0, 15.0, 14.0),
            m_49796_(1.0, 0.0, 1.0, 15.0, 16.0, 15.0)
    };

    public GlutinousRiceCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected ItemLike m_6404_() {
        return ModItems.NUOMI_SEED.get();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The box is chosen by stage alone, ignoring position and context, so stage 3 gives a box
        // 9 pixels tall.
        return SHAPES[this.m_52305_(state)];
    }
}
