/*
 * Block for the hair styling table with a horizontal FACING property. Its outline is a union of
 * boxes: a top, four legs and a rear panel that rises past one block. The outline is built once
 * for north and turned a quarter turn at a time for east, south and west. Rotation and mirroring
 * update FACING, and using the block on the server opens a HairMenu tied to its position.
 */
package com.example.immortal_cultivation_mod.hair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A substantial salon table with pedestal legs and a raised rear mirror. */
public final class HairStylingTableBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    private static VoxelShape createShape() {
        // The box coordinates run 0–16 across the block; the rear panel reaches 27.07, so the
        // outline rises above the block's top.
        return Shapes.m_83124_(
                m_49796_(0.20, 8.35, 0.54, 15.80, 12.65, 15.30),
                m_49796_(1.29, 0.00, 1.69, 2.91, 8.35, 3.31),
                m_49796_(13.09, 0.00, 1.69, 14.71, 8.35, 3.31),
                m_49796_(1.29, 0.00, 12.59, 2.91, 8.35, 14.21),
                m_49796_(13.09, 0.00, 12.59, 14.71, 8.35, 14.21),
                m_49796_(1.45, 12.65, 12.53, 14.55, 27.07, 13.925)).m_83296_();
    }

    private static final VoxelShape BASE_SHAPE = createShape();

    private static VoxelShape rotateShape(VoxelShape source) {
        // The one-element array lets the lambda build up the union, since a captured local must be
        // effectively final.
        final VoxelShape[] result = {Shapes.m_83040_()};
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> result[0] = Shapes.m_83110_(result[0],
                Shapes.m_83048_(1 - maxZ, minY, minX, 1 - minZ, maxY, maxX)));
        return result[0].m_83296_();
    }

    private static final VoxelShape EAST_SHAPE = rotateShape(BASE_SHAPE);
    /**
     * Each shape turns the previous one, so EAST, SOUTH and WEST are one, two and three quarter
     * turns from BASE_SHAPE.
     */
    private static final VoxelShape SOUTH_SHAPE = rotateShape(EAST_SHAPE);
    private static final VoxelShape WEST_SHAPE = rotateShape(SOUTH_SHAPE);
    public HairStylingTableBlock(BlockBehaviour.Properties p){super(p);m_49959_(this.f_49792_.m_61090_().m_61124_(FACING,Direction.NORTH));}
    @Override protected void m_7926_(StateDefinition.Builder<Block,BlockState> b){b.m_61104_(FACING);}
    @Override public BlockState m_5573_(BlockPlaceContext c){return m_49966_().m_61124_(FACING,c.m_8125_().m_122424_());}
    @SuppressWarnings("deprecation") @Override public BlockState m_6843_(BlockState s,Rotation r){return s.m_61124_(FACING,r.m_55954_(s.m_61143_(FACING)));}
    @SuppressWarnings("deprecation") @Override public BlockState m_6943_(BlockState s,Mirror m){return s.m_60717_(m.m_54846_(s.m_61143_(FACING)));}
    @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return switch (s.m_61143_(FACING)) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            // NORTH, and any other value, uses the unturned shape.
            default -> BASE_SHAPE;
        };
    }
    /**
     * Only the server opens the menu, and it passes the position so HairMenu can check distance
     * and that the block is still there.
     */
    protected InteractionResult useWithoutItem(BlockState s,Level l,BlockPos p,Player pl,BlockHitResult h){if(!l.f_46443_)pl.m_5893_(new SimpleMenuProvider((i,inv,e)->new HairMenu(i,inv,p),Component.m_237115_("hair.table")));return InteractionResult.m_19078_(l.f_46443_);}
    /**
     * Every use, whatever the hand, is passed on to useWithoutItem.
     */
    @SuppressWarnings("deprecation") @Override public InteractionResult m_6227_(BlockState s,Level l,BlockPos p,Player pl,InteractionHand h,BlockHitResult r){return useWithoutItem(s,l,p,pl,r);}
}
