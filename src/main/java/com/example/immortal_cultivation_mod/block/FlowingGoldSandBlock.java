/*
 * A snow-layer style block with its own rule for when a placement may replace it.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingGoldSandBlock extends SnowLayerBlock {
    public FlowingGoldSandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        int layers = state.m_61143_(f_56581_);
        // Its own item may replace it while it has under 8 layers, limited by the clicked face's
        // axis when clicking this block itself; anything else replaces only a single layer.
        if (context.m_43722_().m_150930_(m_5456_()) && layers < 8) {
            return context.m_7058_()
                    ? context.m_43719_().m_122434_().m_122478_()
                    : true;
        }
        return layers == 1;
    }
}
