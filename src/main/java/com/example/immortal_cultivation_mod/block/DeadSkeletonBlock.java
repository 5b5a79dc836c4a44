/*
 * Defines a low, invisible corpse block whose DeadSkeletonBlockEntity holds items and a
 * cultivation realm. Placement sets FACING from the context and a random POSE, and rotation and
 * mirroring only change FACING. Interaction goes through m_6227_, which runs useItemOn and falls
 * back to useWithoutItem; both first try tryCycleRealm, which lets a debug-eye server player step
 * the entity's realm, and otherwise open the entity's menu on the server after notifying
 * DeadRuinProtection. Server ticking is delegated to DeadSkeletonBlockEntity.serverTick, and the
 * entity's contents are dropped when the block is replaced by another block.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DeadSkeletonBlock extends Block implements EntityBlock {
    /**
     * FACING is the shared property from HorizontalDirectionalBlock rather than a new one.
     */
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING =
            net.minecraft.world.level.block.HorizontalDirectionalBlock.f_54117_;
    /**
     * POSE allows 0, 1 and 2; the entity maps 1 and 2 to their own looping animations and anything
     * else to the flat one.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty POSE =
            net.minecraft.world.level.block.state.properties.IntegerProperty.m_61631_("pose", 0, 2);

    /**
     * A thin box from 1 to 15 horizontally and 0 to 4 vertically, used as both shapes returned
     * below.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1.0, 0.0, 1.0, 15.0, 4.0, 15.0);

    public DeadSkeletonBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is NORTH with pose 0; both properties are the ones registered in
        // m_7926_.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(POSE, 0));
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // The random bound of 3 matches the three values POSE allows, so each placed corpse gets
        // one of the three poses.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(POSE, context.m_43725_().m_213780_().m_188503_(3));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, POSE);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block draws no model of its own; the entity implements GeoBlockEntity and supplies
        // the pose animations.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DeadSkeletonBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // Only a server level gets a ticker, and only for the DEAD_SKELETON type, which is what
        // makes the cast inside the lambda hold.
        if (level.f_46443_ || type != ModBlockEntities.DEAD_SKELETON.get()) {
            return null;
        }
        return (tickLevel, tickPos, tickState, blockEntity) ->
                DeadSkeletonBlockEntity.serverTick(tickLevel, tickPos, tickState, (DeadSkeletonBlockEntity) blockEntity);
    }

    protected net.minecraft.world.InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hitResult
    ) {
        // Realm cycling takes priority; the inventory opens only when tryCycleRealm declines.
        if (tryCycleRealm(level, pos, player)) {
            return net.minecraft.world.InteractionResult.m_19078_(level.f_46443_);
        }
        return openInventory(level, pos, player);
    }

    protected net.minecraft.world.InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hitResult
    ) {
        // Same decision as useWithoutItem; the held stack and hand play no part.
        return tryCycleRealm(level, pos, player) ? net.minecraft.world.InteractionResult.m_19078_(level.f_46443_) : openInventory(level, pos, player);
    }

    private static net.minecraft.world.InteractionResult openInventory(Level level, BlockPos pos, net.minecraft.world.entity.player.Player player) {
        // The menu is opened only on the server; the client side only returns the result built
        // from level.f_46443_.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // DeadRuinProtection is notified before the entity lookup, so it hears of the opening
            // even if no skeleton entity is found at pos.
            com.example.immortal_cultivation_mod.event.DeadRuinProtection.skeletonOpened(serverPlayer.m_284548_(), pos, serverPlayer);
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof DeadSkeletonBlockEntity skeleton) {
                serverPlayer.m_5893_(skeleton);
            }
        }
        return net.minecraft.world.InteractionResult.m_19078_(level.f_46443_);
    }

    private static boolean tryCycleRealm(Level level, BlockPos pos, net.minecraft.world.entity.player.Player player) {
        // When player.m_6144_() is false, cycling is never attempted and the caller falls through
        // to the inventory.
        if (!player.m_6144_()) {
            return false;
        }
        // The client claims the click without checking the debug-eye setting, since that check
        // below needs a ServerPlayer.
        if (level.f_46443_) {
            return true;
        }
        // With the debug eye off or no skeleton entity at pos, this returns false and the caller
        // opens the inventory instead.
        if (player instanceof ServerPlayer serverPlayer && ModPayloads.isDebugEyeEnabled(serverPlayer)) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof DeadSkeletonBlockEntity skeleton) {
                String realm = skeleton.cycleRealm();
                // The new realm is passed as the argument of the translated message so the player
                // sees which level was chosen.
                serverPlayer.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                        "message.immortal_cultivation_mod.dead_skeleton_realm",
                        realm
                ), true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the new state's block differs from the old one; a change that
        // keeps this block keeps the items.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof DeadSkeletonBlockEntity skeleton) {
                Containers.m_19002_(level, pos, skeleton);
                // Neighbours are notified after the drop, while the entity still exists, and
                // before the superclass handles removal.
                level.m_46717_(pos, this);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public net.minecraft.world.InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit
    ) {
        // The held stack is passed through; any result other than PASS is returned as is,
        // otherwise useWithoutItem decides.
        net.minecraft.world.InteractionResult itemResult = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (itemResult != net.minecraft.world.InteractionResult.PASS) {
            return itemResult;
        }
        return useWithoutItem(state, level, pos, player, hit);
    }
}
