/*
 * Defines a sapling grown by the given TreeGrower that can only stand where neither its own
 * position nor the block below holds fluid.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.forgecompat.TreeGrower;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class LingmuSaplingBlock extends SaplingBlock {
    public LingmuSaplingBlock(TreeGrower grower, BlockBehaviour.Properties properties) {
        super(grower, properties);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Both fluid states must pass m_76178_ before the inherited placement rule is checked.
        return level.m_6425_(pos).m_76178_() && level.m_6425_(pos.m_7495_()).m_76178_() && super.m_7898_(state, level, pos);
    }
}
