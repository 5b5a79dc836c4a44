// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (not the real class).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * In this stub, placement tests only that the state can survive and skips the game's
 * entity-collision test. It also sets no block-entity tag, plays no place sound and posts no game
 * event or advancement trigger. useOn returns an edible item's use result unchanged, without the
 * game's switch from CONSUME to CONSUME_PARTIAL.
 */
public class BlockItem extends Item {
    /** Block to item lookup for Item.byBlock (filled as block items are built). */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        InteractionResult result = m_40576_(new BlockPlaceContext(context));
        return !result.m_19077_() && m_41472_()
                ? m_7203_(context.m_43725_(), context.m_43723_(), context.m_43724_()).m_19089_() : result;
    }

    /** place: sets the block the context asks for, then takes one item (not in creative). */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) {
            return InteractionResult.FAIL;
        }
        BlockState state = m_5965_(context);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        net.minecraftforge.common.util.BlockSnapshot snapshot =
                net.minecraftforge.common.util.BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!m_7429_(context, state)) {
            return InteractionResult.FAIL;
        }
        Player player = context.m_43723_();
        // Forge: a placement on the server posts EntityPlaceEvent; cancelling puts the old block back.
        if (!level.f_46443_ && net.minecraftforge.event.ForgeEventFactory.onBlockPlace(player, snapshot, context.m_43719_())) {
            snapshot.restore(true, false);
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.m_43722_();
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(state.m_60734_())) {
            placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        }
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** getPlacementState */
    @Nullable
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = block.m_5573_(context);
        return state != null && state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    /** placeBlock */
    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        return context.m_43725_().m_7731_(context.m_8083_(), state, 11);
    }

    @Override
    public String m_5524_() {
        return block.m_7705_();
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }
}
