/*
 * Defines a horizontally facing table block whose state stores one facing direction and whose
 * block entity serves as the menu opened on use. A hand-built north-facing shape is computed once
 * and turned into east, south and west copies at class load, and the facing then picks which copy
 * to return. On the server, use opens the block entity as a menu. When the block is replaced by a
 * different block, the block entity's contents are dropped before the superclass removal runs.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class TalismanDrawingTableBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * Built once from pixel boxes; the other three shapes are derived from it, so edits here carry
     * over to every facing.
     */
    private static final VoxelShape NORTH_SHAPE = createNorthShape();
    private static final VoxelShape EAST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.WEST);

    public TalismanDrawingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Without this the default state would lack a set facing; north matches the unrotated
        // shape.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement copies the direction the placement context reports into FACING, so each facing
        // is reachable from placement.
        return this.m_49966_().m_61124_(FACING, context.m_8125_());
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror gives for the current facing, then
        // applied to the whole state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here or every setValue-style call on it in this class would
        // fail.
        builder.m_61104_(new Property[]{FACING});
    }

    /**
     * Both shape queries return the same per-facing shape, so what is drawn and what collides
     * always agree.
     */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.m_61143_(FACING));
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.m_61143_(FACING));
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TalismanDrawingTableBlockEntity(pos, state);
    }

    /**
     * Only the server-side player opens the menu; the client just reports the side-dependent
     * result.
     */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        BlockEntity blockEntity;
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof TalismanDrawingTableBlockEntity) {
                TalismanDrawingTableBlockEntity be = (TalismanDrawingTableBlockEntity) blockEntity;
                serverPlayer.m_5893_(be);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Same-block state changes (such as a facing change) keep the contents; only replacement
        // by another block drops them.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof TalismanDrawingTableBlockEntity) {
                TalismanDrawingTableBlockEntity be = (TalismanDrawingTableBlockEntity)blockEntity;
                Containers.m_19002_(level, pos, be);
                // Neighbours are signalled after the drop so anything reading this position sees
                // the emptied inventory.
                level.m_46717_(pos, this);
            }
        }

        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    private static VoxelShape shapeFor(Direction facing) {
        VoxelShape shape;
        switch (facing) {
            case EAST -> shape = EAST_SHAPE;
            case SOUTH -> shape = SOUTH_SHAPE;
            case WEST -> shape = WEST_SHAPE;
            // Also catches vertical directions, which FACING never holds, falling back to north.
            default -> shape = NORTH_SHAPE;
        }

        return shape;
    }

    private static VoxelShape createNorthShape() {
        // Coordinates are in sixteenths of a block: four legs, side rails, a slab top, a rim and
        // items on the top; the last two boxes reach 20, above the block's own space.
        VoxelShape base = Block.m_49796_(0.5, 0.0, 0.5, 3.5, 10.5, 3.5);
        VoxelShape shape = Shapes.m_83124_(base, new VoxelShape[]{Block.m_49796_(12.5, 0.0, 0.5, 15.5, 10.5, 3.5), Block.m_49796_(0.5, 0.0, 12.5, 3.5, 10.5, 15.5), Block.m_49796_(12.5, 0.0, 12.5, 15.5, 10.5, 15.5), Block.m_49796_(2.75, 1.925, 0.925, 13.25, 3.175, 2.175), Block.m_49796_(2.75, 1.925, 13.825, 13.25, 3.175, 15.075), Block.m_49796_(0.925, 1.925, 2.75, 2.175, 3.175, 13.25), Block.m_49796_(13.825, 1.925, 2.75, 15.075, 3.175, 13.25), Block.m_49796_(0.0, 10.5, 0.0, 16.0, 12.7, 16.0), Block.m_49796_(0.0, 12.65, 0.0, 16.0, 13.65, 1.1), Block.m_49796_(0.0, 12.65, 14.9, 16.0, 13.65, 16.0), Block.m_49796_(0.0, 12.65, 0.55, 1.1, 13.65, 15.45), Block.m_49796_(14.9, 12.65, 0.55, 16.0, 13.65, 15.45), Block.m_49796_(10.4, 13.05, 9.9, 14.9, 15.15, 13.5), Block.m_49796_(10.8, 13.25, 3.15, 14.5, 15.15, 6.85), Block.m_49796_(0.5, 13.55, 8.4, 5.5, 16.55, 11.6), Block.m_49796_(1.45, 16.55, 9.5, 2.45, 20.0, 10.5), Block.m_49796_(3.45, 16.55, 9.5, 4.45, 20.0, 10.5)});
        // The 18 boxes are merged and simplified into one shape.
        return shape.m_83296_();
    }

    private static VoxelShape rotateHorizontal(VoxelShape source, Direction facing) {
        if (facing == Direction.NORTH) {
            return source;
        } else {
            // A one-element array lets the lambda below replace the accumulated shape, which a
            // plain local could not.
            VoxelShape[] rotated = new VoxelShape[]{Shapes.m_83040_()};
            source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
                VoxelShape box;
                switch (facing) {
                    case EAST:
                        // A clockwise quarter turn seen from above: the leg at x 12.5–15.5, z
                        // 0.5–3.5 (pixels) maps to x 12.5–15.5, z 12.5–15.5.
                        box = Shapes.m_83048_(1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX);
                        break;
                    case SOUTH:
                        // Half turn: the same leg maps to x 0.5–3.5, z 12.5–15.5.
                        box = Shapes.m_83048_(1.0 - maxX, minY, 1.0 - maxZ, 1.0 - minX, maxY, 1.0 - minZ);
                        break;
                    case WEST:
                        // Three-quarter turn: the same leg maps to x 0.5–3.5, z 0.5–3.5.
                        box = Shapes.m_83048_(minZ, minY, 1.0 - maxX, maxZ, maxY, 1.0 - minX);
                        break;
                    default:
                        box = Shapes.m_83048_(minX, minY, minZ, maxX, maxY, maxZ);
                }

                rotated[0] = Shapes.m_83110_(rotated[0], box);
            });
            // The union is simplified once after every box is added, not per box.
            return rotated[0].m_83296_();
        }
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Hand is ignored; every use, held item or not, goes through the same menu-opening path.
        return this.useWithoutItem(state, level, pos, player, hit);
    }
}
