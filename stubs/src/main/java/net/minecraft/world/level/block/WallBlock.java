// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.WallBlock (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;

/**
 * Unlike the game's wall, no waterlogged property is registered and its properties are never
 * worked out from neighbours.
 */
public class WallBlock extends Block {
    public static final BooleanProperty f_57949_ = BlockStateProperties.f_61366_;
    public static final EnumProperty<WallSide> f_57950_ = BlockStateProperties.f_155997_;
    public static final EnumProperty<WallSide> f_57951_ = BlockStateProperties.f_155998_;
    public static final EnumProperty<WallSide> f_57952_ = BlockStateProperties.f_155999_;
    public static final EnumProperty<WallSide> f_57953_ = BlockStateProperties.f_156000_;

    public WallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_57949_, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_57949_, f_57950_, f_57951_, f_57952_, f_57953_);
    }
}
