/*
 * Defines a thin, carpet-based circle block with an invisible render shape and a CIRCLE_TYPE state
 * property that defaults to ATTACK. Placing or removing one calls
 * MagicCenterBlockEntity.invalidateNearbyBlankCenters for its position, so nearby blank centers
 * hear of every change to the circle layout. Its block entity ticks only through
 * MagicCircleBlockEntity.clientTick, and only when level.f_46443_ is true.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.example.immortal_cultivation_mod.forgecompat.NoTerrainParticles;

import java.util.function.Consumer;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;

public class MagicCircleBlock extends CarpetBlock implements EntityBlock {
    /**
     * One sixteenth of a block tall: a 16 by 1 by 16 box in pixel units, covering the full
     * footprint.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D);
    public static final EnumProperty<CircleType> CIRCLE_TYPE = EnumProperty.m_61587_("circle_type", CircleType.class);

    public MagicCircleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(CIRCLE_TYPE, CircleType.ATTACK));
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    public boolean m_180643_(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{CIRCLE_TYPE});
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MagicCircleBlockEntity(pos, state);
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // The call comes after super on both placement and removal, so neighbouring blank centers
        // are refreshed on either change.
        MagicCenterBlockEntity.invalidateNearbyBlankCenters(level, pos);
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.m_6810_(state, level, pos, newState, movedByPiston);
        MagicCenterBlockEntity.invalidateNearbyBlankCenters(level, pos);
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only when level.f_46443_ is true, and null otherwise. The
        // instanceof check skips any block entity that is not a MagicCircleBlockEntity.
        return !level.f_46443_ ? null : (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof MagicCircleBlockEntity circle) {
                circle.clientTick(tickLevel, pos, tickState);
            }
        };
    }

    @Override
    public void initializeClient(Consumer<IClientBlockExtensions> consumer) {
        consumer.accept(new NoTerrainParticles());
    }
}
