// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.piston.PistonMovingBlockEntity (not the real class).
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has a null type and never moves, unlike the game's.
 */
public class PistonMovingBlockEntity extends BlockEntity {
    private final BlockState movedState;

    public PistonMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState) {
        super(null, pos, state);
        this.movedState = movedState;
    }

    public BlockState m_60400_() {
        return this.movedState;
    }
}
