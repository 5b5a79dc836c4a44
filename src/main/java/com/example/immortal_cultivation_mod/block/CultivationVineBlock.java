/*
 * Extends the vine block so that placing adds one supported face to a vine of this block already
 * at the target position, or starts a new one, and survival accepts either a set face with support
 * behind it or a vine of this same block directly above. Both methods judge support through
 * canSupportAtFace, which asks the neighbouring block about the face touching the vine.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

public class CultivationVineBlock extends VineBlock {
    public CultivationVineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Reading the target position first lets a click on an existing vine of this block add a
        // face to it instead of replacing it.
        BlockState targetState = context.m_43725_().m_8055_(context.m_8083_());
        boolean alreadyVine = targetState.m_60713_(this);
        BlockState placementState = alreadyVine ? targetState : m_49966_();
        // The first direction whose face is still unset and has support wins, so one placement
        // adds at most one face.
        for (Direction direction : context.m_6232_()) {
            if (direction == Direction.DOWN) {
                continue;
            }
            BooleanProperty vineFace = m_57883_(direction);
            if (vineFace != null && !placementState.m_61143_(vineFace)
                    && canSupportAtFace(context.m_43725_(), context.m_8083_(), direction)) {
                return placementState.m_61124_(vineFace, true);
            }
        }
        // If no face could be added, an existing vine comes back unchanged, while a fresh
        // placement returns null and is refused.
        return alreadyVine ? placementState : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // The face f_57833_ is paired with support from the block above, the other faces with
        // support from their horizontal neighbour.
        if (state.m_61143_(f_57833_) && canSupportAtFace(level, pos, Direction.UP)) {
            return true;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (state.m_61143_(m_57883_(direction))
                    && canSupportAtFace(level, pos, direction)) {
                return true;
            }
        }
        // A vine may also hang from another vine of the same kind above it.
        BlockPos above = pos.m_7494_();
        // No face needs to be set for this case, so a state with every face false still survives
        // under a vine of this block.
        return level.m_8055_(above).m_60713_(this);
    }

    private boolean canSupportAtFace(LevelReader level, BlockPos pos, Direction direction) {
        // The neighbour in the given direction is checked on the face given by
        // direction.m_122424_(), at the neighbour's own position.
        BlockPos supportPos = pos.m_121945_(direction);
        BlockState supportState = level.m_8055_(supportPos);
        return supportState.m_60783_(level, supportPos, direction.m_122424_());
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // Returns true whatever the state, level or position.
        return true;
    }
}
