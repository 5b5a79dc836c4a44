// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FurnaceBlock (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FurnaceBlock extends Block {
    public FurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // No default state is set, unlike Minecraft's furnace, which sets one in its constructor.
        builder.m_61104_(BlockStateProperties.f_61374_, BlockStateProperties.f_61443_);
    }
}
