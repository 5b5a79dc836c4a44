// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SnowLayerBlock (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One to eight layers, each two pixels high; placing more of it on top adds a layer. */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty f_56581_ = BlockStateProperties.f_61417_;

    public SnowLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_56581_, 1));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.m_49796_(0, 0, 0, 16, state.m_61143_(f_56581_) * 2, 16);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.m_49796_(0, 0, 0, 16, (state.m_61143_(f_56581_) - 1) * 2, 16);
    }

    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        int layers = state.m_61143_(f_56581_);
        // Ignores which face was clicked, unlike Minecraft, which adds a layer through the clicked
        // snow only when its top face is hit. Nothing in this stub melts snow or checks what lies
        // below.
        return context.m_43722_().m_150930_(this.m_5456_()) && layers < 8 || layers == 1;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState existing = context.m_43725_().m_8055_(context.m_8083_());
        if (existing.m_60713_(this)) {
            return existing.m_61124_(f_56581_, Math.min(8, existing.m_61143_(f_56581_) + 1));
        }
        return super.m_5573_(context);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56581_);
    }
}
