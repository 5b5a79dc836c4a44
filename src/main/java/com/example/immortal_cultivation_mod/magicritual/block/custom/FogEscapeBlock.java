/*
 * Defines an invisible, full-cube block that sends the player who breaks it back through its
 * FogEscapeBlockEntity. Each placed block gets its own entity, created on placement. When the
 * block is broken, the teleport runs before the superclass break handling. That call happens only
 * on the server and only for a ServerPlayer whose block entity is the expected type.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class FogEscapeBlock extends Block implements EntityBlock {

    /**
     * Full cube, 0 to 16 on every axis in sixteenths of a block, so the invisible block still
     * occupies the whole space.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 16, 16);

    // 构造器，使用 Properties
    public FogEscapeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }



    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return SHAPE;
    }

    // 方块渲染类型
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public boolean m_7420_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        return true;  // 允许天空光向下穿透
    }

    @Override
    public float m_7749_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        return 1.0F;  // 不影响方块内部的光亮度
    }

    // 当方块被玩家破坏时，触发传送回原点
    @Override
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Both conditions must hold: the level flag marks a server-side world, and the player must
        // be a ServerPlayer for the teleport call's parameter type.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // The entity is nullable here; instanceof is false for null or any other type, so the
            // teleport is silently skipped.
            if (blockEntity instanceof FogEscapeBlockEntity) {
                FogEscapeBlockEntity fogEscapeBlockEntity = (FogEscapeBlockEntity) blockEntity;

                // The entity decides the destination; this block only hands it the breaking
                // player.
                fogEscapeBlockEntity.teleportPlayerBack(serverPlayer);
            }
        }
        // Runs in every case, after any teleport, so the usual break behaviour is never skipped.
        super.m_6240_(level, player, pos, state, blockEntity, tool);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        // Each block needs this entity, since breaking it relies on the entity for the return
        // teleport.
        return new FogEscapeBlockEntity(blockPos, blockState);
    }

}
