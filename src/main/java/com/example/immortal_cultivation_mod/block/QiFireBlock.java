/*
 * A spirit-flame variant of LingFireBlock whose visuals come entirely from a block entity. Each
 * placed block gets its own SpiritFlameBlockEntity. The render shape switches the block to the
 * animated entity path instead of a static model. The random-display hook is overridden with an
 * empty body, so whatever the inherited version does never runs.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/* 灵焰方块：由灵焰方块实体以动画模型渲染。 */
public final class QiFireBlock extends LingFireBlock implements EntityBlock {
    public QiFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpiritFlameBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // 灵焰由动画方块实体渲染，不生成普通火焰的粒子。
    }
}
