// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BaseFireBlock (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public net.minecraft.world.phys.shapes.VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D);
    }

    public static BlockState m_49245_(BlockGetter level, BlockPos pos) {
        // Always one fixed default state; Minecraft gives soul fire over soul-fire bases.
        return Blocks.f_50083_.m_49966_();
    }
}
