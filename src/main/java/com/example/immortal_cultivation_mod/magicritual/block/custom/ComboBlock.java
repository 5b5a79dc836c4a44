/*
 * Defines a thin, invisible carpet block whose states carry a ComboType value that defaults to
 * FOG. Each placed block gets its own ComboBlockEntity. No ticker is supplied, so that entity is
 * not ticked through this block. The property must be registered in the state builder before the
 * constructor can set it on the default state.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ComboBlock extends CarpetBlock implements EntityBlock {
    /**
     * Every state of this block holds exactly one ComboType under the key combo_type, so each enum
     * constant yields a distinct state.
     */
    public static final EnumProperty<ComboType> COMBO_TYPE = EnumProperty.m_61587_("combo_type", ComboType.class);

    public ComboBlock(BlockBehaviour.Properties pProperties) {
        super(pProperties);
        // 设置默认类型为迷雾
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(COMBO_TYPE, ComboType.FOG));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        pBuilder.m_61104_(COMBO_TYPE);
    }

    /**
     * Shape coordinates are in sixteenths of a block: the full 16 by 16 footprint, but only 1 unit
     * tall, compared with 16 for FogEscapeBlock's full cube.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 1, 16);

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return SHAPE;
    }
    @Override
    public boolean m_7420_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        return true;
    }

    @Override
    public float m_7749_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        return 1.0F;
    }
    @Override
    public RenderShape m_7514_(BlockState pState) {
        // The block model is never drawn, so whatever the entity or other code shows is the only
        // visible trace.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        // A new entity is created for each position, so per-block data lives there rather than in
        // the state.
        return new ComboBlockEntity(pPos, pState);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        // Returning null for every entity type means the world never schedules per-tick updates
        // for ComboBlockEntity through this block.
        return null;
    }
}
