// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ExplosionDamageCalculator (not the real class).
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator {
    public ExplosionDamageCalculator() {
    }

    public Optional<Float> m_6617_(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) {
        if (state.m_60795_() && fluid.m_76178_()) {
            return Optional.empty();
        }
        return Optional.of(Math.max(state.m_60734_().m_7325_(), fluid.m_76190_()));
    }

    public boolean m_6714_(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }
}
