// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.ChestBlock (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty f_51478_ = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.f_61392_;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_51478_, net.minecraft.core.Direction.NORTH).m_61124_(f_51479_, net.minecraft.world.level.block.state.properties.ChestType.SINGLE));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** use: the server opens the chest's menu for the player (its loot table is rolled as its items are read). */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.f_46443_) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        // Unlike Minecraft, which merges both halves of a double chest into one menu, awards a
        // statistic and angers nearby piglins, this stub opens only the block entity at this
        // position.
        if (level.m_7702_(pos) instanceof net.minecraft.world.MenuProvider provider) {
            player.m_5893_(provider);
        }
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers two properties, where Minecraft's chest has three; the waterlogged one is left
        // out.
        builder.m_61104_(f_51478_, f_51479_);
    }
}
