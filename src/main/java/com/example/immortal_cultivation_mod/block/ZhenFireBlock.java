/*
 * A LingFireBlock variant that needs a sturdy upward face beneath it. It turns into the default
 * state of Blocks.f_50016_ when that support is lost, and spawns three rising particles each time
 * m_214162_ runs.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class ZhenFireBlock extends LingFireBlock {
    public ZhenFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Support comes only from the block directly below, tested for a sturdy face pointing UP;
        // other sides do not count.
        return level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Every neighbor change re-runs the survival check, so removing the supporting block
        // replaces this fire with the f_50016_ default state instead of leaving it in place.
        return state.m_60710_(level, pos) ? super.m_7417_(state, direction, neighbor, level, pos, neighborPos)
                : Blocks.f_50016_.m_49966_();
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Each particle starts in the middle half of the block horizontally (0.25 to 0.75) and 0.1
        // to 0.8 up, with an upward speed of 0.03.
        for (int i = 0; i < 3; i++) {
            level.m_7106_(ParticleTypes.f_123744_,
                    pos.m_123341_() + 0.25 + random.m_188500_() * 0.5,
                    pos.m_123342_() + 0.1 + random.m_188500_() * 0.7,
                    pos.m_123343_() + 0.25 + random.m_188500_() * 0.5,
                    0.0, 0.03, 0.0);
        }
    }
}
