/*
 * A lamp that, once fed a spirit stone, stays lit through a chain of scheduled ticks, burning one
 * fuel step per tick. While lit, each tick marks each nearby player of the level with a
 * LampAnchorUntil time in their LuckSystem data. It also raises a player's luck by one, at most
 * once per 24000 time units per player, while that luck is below 65. Legacy use calls go through
 * useItemOn and fall back to the default behaviour when it passes.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FortuneLampBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(3.5, 0.0, 3.5, 12.5, 3.7, 12.5),
            Block.m_49796_(4.3, 3.7, 4.3, 11.7, 11.3, 11.7),
            Block.m_49796_(2.8, 11.3, 2.8, 13.2, 13.8, 13.2),
            Block.m_49796_(6.6, 13.8, 7.6, 9.4, 15.6, 8.4)
    );

    public FortuneLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The lamp starts unlit with fuel 0.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(BlockStateProperties.f_61443_, false)
                .m_61124_(BlockStateProperties.f_61410_, 0));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BlockStateProperties.f_61443_, BlockStateProperties.f_61410_);
    }

    protected InteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Only a spirit stone lights the lamp, and only while it is unlit, so a lit lamp cannot be
        // topped up; every other case passes so the default use can run.
        if (!stack.m_150930_(ModItems.SPIRIT_STONE.get()) || state.m_61143_(BlockStateProperties.f_61443_)) {
            return InteractionResult.PASS;
        }
        if (!level.f_46443_) {
            if (!player.m_7500_()) {
                stack.m_41774_(1);
            }
            level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61443_, true)
                    .m_61124_(BlockStateProperties.f_61410_, 15), 3);
            // From fuel 15 the tick runs 16 times: fifteen decrements down to 0, then a sixteenth
            // that turns the lamp off. One stone therefore lasts about 16 × 1500 = 24000 time
            // units.
            level.m_186460_(pos, this, 1500);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    // Each tick burns one fuel level; the lamp goes out once the fuel is used up.
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // An unlit lamp ignores any leftover scheduled tick and does not queue another.
        if (!state.m_61143_(BlockStateProperties.f_61443_)) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            CompoundTag data = LuckSystem.data(player);
            if (player.m_20238_(pos.m_252807_()) <= 256.0) {
                // The anchor lasts 1600, which is 100 more than the 1500 gap between ticks, so a
                // player who stays near a lit lamp keeps an unbroken anchor.
                data.m_128356_("LampAnchorUntil", level.m_46467_() + 1600);
                // NextLampGain lives in the player's data, not the lamp's, so the one-per-24000
                // limit is shared across all lamps; luck of 65 or more is never raised here.
                if (LuckSystem.luck(player) < 65 && level.m_46467_() >= data.m_128454_("NextLampGain")) {
                    LuckSystem.change(player, 1);
                    data.m_128356_("NextLampGain", level.m_46467_() + 24000);
                }
            }
        }
        int fuel = state.m_61143_(BlockStateProperties.f_61410_);
        // At fuel 0 the lamp is switched off instead of decremented, and the tick is queued again
        // only while fuel was above 0.
        level.m_7731_(pos, fuel == 0
                ? state.m_61124_(BlockStateProperties.f_61443_, false)
                : state.m_61124_(BlockStateProperties.f_61410_, fuel - 1), 3);
        if (fuel > 0) {
            level.m_186460_(pos, this, 1500);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        // A PASS from useItemOn falls through to the parent's use handling; any other result ends
        // the interaction.
        return result != InteractionResult.PASS ? result : super.m_6227_(state, level, pos, player, hand, hit);
    }
}
