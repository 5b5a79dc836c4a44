/*
 * A worktable block backed by a RestrictionTableBlockEntity that serves as its menu, its container
 * and its ticking logic. Using the block on the server opens that entity for a ServerPlayer,
 * whatever the player is holding. A ticker is supplied only on the server, where it calls
 * RestrictionTableBlockEntity.serverTick. When the block is replaced by a different block, the
 * entity's contents are scattered into the world before the base removal runs.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class RestrictionTableBlock extends Block implements EntityBlock {
    /**
     * This single fixed shape serves every state, since the block has no facing property and is
     * never rotated. Some boxes have negative z values, so the outline reaches past the low-z side
     * of the block's own cell.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(2.825, 0.0, 1.7, 13.175, 1.2, 15.3),
            Block.m_49796_(3.125, 1.2, 2.1, 12.875, 1.9, 14.9),
            Block.m_49796_(3.65, 1.9, 3.65, 12.35, 3.1, 14.15),
            Block.m_49796_(4.5125, 3.1, 4.8, 11.4875, 4.0, 13.0),
            Block.m_49796_(5.3375, 4.0, 5.55, 10.6625, 5.1, 12.25),
            Block.m_49796_(5.9375, 5.1, 6.0, 10.0625, 8.5, 11.8),
            Block.m_49796_(5.525, 8.475, 5.65, 10.475, 9.125, 12.15),
            Block.m_49796_(5.075, 9.1, 5.3, 10.925, 10.3, 12.5),
            Block.m_49796_(4.7375, 10.25, 6.05, 11.2625, 13.55, 12.75),
            Block.m_49796_(4.55, 13.43, 6.0375, 11.2625, 13.65, 12.75),
            Block.m_49796_(4.7375, 11.25, 12.75, 11.2625, 13.55, 13.65),
            Block.m_49796_(4.7375, 11.25, 14.7, 11.2625, 13.55, 15.8),
            Block.m_49796_(7.1375, 11.25, 13.65, 11.2625, 13.55, 14.7),
            Block.m_49796_(4.7375, 11.25, 13.65, 6.3125, 13.55, 14.7),
            Block.m_49796_(6.3125, 11.25, 13.65, 7.1375, 11.41, 14.7),
            Block.m_49796_(5.64383, 10.72568, 1.22321, 10.35617, 13.30669, 2.80535),
            Block.m_49796_(6.11139, 10.92843, 0.10893, 9.88861, 13.08289, 1.69107),
            Block.m_49796_(6.61531, 11.22974, -1.00536, 9.38468, 12.90358, 0.57678),
            Block.m_49796_(7.18108, 11.64946, -2.11964, 8.81892, 12.74518, -0.5375),
            Block.m_49796_(7.51056, 11.94393, -2.67679, 8.48944, 12.67123, -2.09465),
            Block.m_49796_(4.7375, 10.25, 4.05, 11.2625, 13.55, 6.05),
            Block.m_49796_(5.42, 10.69583, 2.3375, 10.58, 13.5, 5.1)
    ).m_83296_();

    public RestrictionTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline returns the same shape as collision, so targeting and movement blocking
        // match.
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RestrictionTableBlockEntity(pos, state);
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Every condition must hold: the server side, a ServerPlayer, and a
        // RestrictionTableBlockEntity at pos. A missing entity or one of another type simply opens
        // nothing.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof RestrictionTableBlockEntity restrictionTable) {
            serverPlayer.m_5893_(restrictionTable);
        }
        // The result depends only on the client-side flag, not on whether a menu actually opened.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents are only dropped when the new state belongs to a different block. The entity is
        // read before the super call, because the base removal is what detaches it from the level.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof RestrictionTableBlockEntity restrictionTable) {
            Containers.m_19002_(level, pos, restrictionTable);
            level.m_46717_(pos, this);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so serverTick only ever runs on the server. The type argument is
        // not compared; the instanceof check filters out any other entity instead.
        return level.f_46443_ ? null : (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof RestrictionTableBlockEntity restrictionTable) {
                RestrictionTableBlockEntity.serverTick(tickLevel, pos, restrictionTable);
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Every use goes straight to useWithoutItem, so a held item never changes the outcome.
        return useWithoutItem(state, level, pos, player, hit);
    }
}
