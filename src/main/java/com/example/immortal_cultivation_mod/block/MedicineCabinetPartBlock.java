/*
 * Filler block for the cells of a multi-block medicine cabinet other than its controller. Each
 * state stores the facing, column, row and size flag, and controllerPos uses them to find the
 * controller's position again. Clicks are forwarded to MedicineCabinetBlock.interact with the
 * part's column and row, and removing a part breaks the controller unless MedicineCabinetBlock
 * reports that it is cleaning parts. Outline and collision shapes are taken from
 * MedicineCabinetBlock.shapeFor.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MedicineCabinetPartBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * States can only encode columns 0–4 and rows 0–2, which bounds the cabinet size any part can
     * describe.
     */
    public static final IntegerProperty COLUMN = IntegerProperty.m_61631_("column", 0, 4);
    public static final IntegerProperty ROW = IntegerProperty.m_61631_("row", 0, 2);
    /**
     * Picks LARGE or SMALL geometry when locating the controller.
     */
    public static final BooleanProperty LARGE = BooleanProperty.m_61465_("large");

    public MedicineCabinetPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(COLUMN, 0)
                .m_61124_(ROW, 0)
                .m_61124_(LARGE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, COLUMN, ROW, LARGE);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only the facing turns; column and row stay relative to the cabinet.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every part uses the same shape for a given facing, whatever its column or row.
        return MedicineCabinetBlock.shapeFor(state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return MedicineCabinetBlock.shapeFor(state.m_61143_(FACING));
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return interact(state, level, pos, player, hitResult);
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        InteractionResult result = interact(state, level, pos, player, hitResult);
        // Any consuming result is turned into sided success; anything else becomes PASS so m_6227_
        // falls through to useWithoutItem.
        return result.m_19077_() ? InteractionResult.m_19078_(level.f_46443_) : InteractionResult.PASS;
    }

    private InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        MedicineCabinetBlock.Variant variant = state.m_61143_(LARGE)
                ? MedicineCabinetBlock.Variant.LARGE
                : MedicineCabinetBlock.Variant.SMALL;
        BlockPos controllerPos = controllerPos(state, pos, variant);
        // Returns PASS when no controller is found at the computed position, so the click does
        // nothing.
        if (!(level.m_8055_(controllerPos).m_60734_() instanceof MedicineCabinetBlock)) {
            return InteractionResult.PASS;
        }

        return MedicineCabinetBlock.interact(
                state,
                level,
                pos,
                controllerPos,
                state.m_61143_(COLUMN),
                state.m_61143_(ROW),
                variant,
                player,
                hitResult
        );
    }

    // The controller sits in the bottom row at the rightmost column of the cabinet
    static BlockPos controllerPos(BlockState state, BlockPos partPos, MedicineCabinetBlock.Variant variant) {
        Direction facing = state.m_61143_(FACING);
        // For a cabinet three blocks wide, a part in column 0 is two blocks from the controller
        // and one in column 2 is zero.
        int distanceRight = variant.blockWidth() - 1 - state.m_61143_(COLUMN);
        // Moves distanceRight along facing.m_122427_() and then down by the row, so a part at row
        // 2 reaches the bottom row two blocks below.
        return partPos.m_5484_(facing.m_122427_(), distanceRight).m_6625_(state.m_61143_(ROW));
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Acts only on the server, only when the block really changes to another block, and not
        // while MedicineCabinetBlock is removing parts itself, so a cleanup does not trigger
        // another controller break.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_ && !MedicineCabinetBlock.isCleaningParts()) {
            MedicineCabinetBlock.Variant variant = state.m_61143_(LARGE)
                    ? MedicineCabinetBlock.Variant.LARGE
                    : MedicineCabinetBlock.Variant.SMALL;
            BlockPos controllerPos = controllerPos(state, pos, variant);
            if (level.m_8055_(controllerPos).m_60734_() instanceof MedicineCabinetBlock) {
                // Breaking the controller with drops lets the cabinet as a whole go, instead of
                // leaving it with a gap.
                level.m_46961_(controllerPos, true);
            }
        }

        // Super runs last, after the controller has been dealt with.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    // Try the held-item interaction first, then fall back to the empty-hand one
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        // Anything other than PASS, including a consuming result, ends the click here.
        if (result != InteractionResult.PASS) {
            return result;
        }
        return useWithoutItem(state, level, pos, player, hit);
    }
}
