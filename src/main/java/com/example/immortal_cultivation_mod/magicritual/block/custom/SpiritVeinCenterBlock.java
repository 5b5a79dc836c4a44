package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Heart of a spirit ore vein; a point of interest that spirit maps and spiritual sense find. */
public class SpiritVeinCenterBlock extends Block implements EntityBlock {
    /**
     * Behavior comes from the properties given in ModBlocks.
     */
    public SpiritVeinCenterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpiritVeinCenterBlockEntity(pos, state);
    }
}
