// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayerGameMode (not the real class).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

// The server's side of a player's interactions with blocks.
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() {
        return gameType;
    }

    /**
     * The game also sets the player's abilities for the new mode and tells clients; this stub only
     * records the mode.
     */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (this.gameType == gameType) {
            return false;
        }
        this.gameType = gameType;
        return true;
    }

    /**
     * useItem (a right click in the air): not for spectators or an item on cooldown; Forge's RightClickItem
     * (a cancelled one answers with its cancellation result), then the stack's use; what it hands back goes
     * into the hand (creative keeps count and damage).
     */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        int count = stack.m_41613_();
        int damage = stack.m_41773_();
        InteractionResultHolder<ItemStack> used = stack.m_41682_(level, player, hand);
        ItemStack result = used.m_19095_();
        if (result == stack && result.m_41613_() == count && result.m_41779_() <= 0 && result.m_41773_() == damage) {
            return used.m_19089_();
        }
        if (used.m_19089_() == InteractionResult.FAIL && result.m_41779_() > 0 && !player.m_6117_()) {
            return used.m_19089_();
        }
        if (stack != result) {
            player.m_21008_(hand, result);
        }
        if (gameType == GameType.CREATIVE && !result.m_41619_()) {
            result.m_41764_(count);
            if (result.m_41763_() && result.m_41773_() != damage) {
                result.m_41721_(damage);
            }
        }
        if (result.m_41619_()) {
            player.m_21008_(hand, ItemStack.f_41583_);
        }
        return used.m_19089_();
    }

    // Right click on a block: Forge's event, then the block's use, then the item's useOn.
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        // A spectator gets PASS here even at a block with a menu, which the game would open.
        if (gameType == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        boolean skipBlock = player.m_6144_() && (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_());
        if (!skipBlock) {
            BlockState state = level.m_8055_(pos);
            InteractionResult result = state.m_60664_(level, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        if (stack.m_41619_()) {
            return InteractionResult.PASS;
        }
        return stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
    }

    /**
     * The player starts breaking a block (the stand-in's host call for the break-action packet): Forge's
     * LeftClickBlock first; unless cancelled the block breaks at once (the stand-in has no mining progress).
     */
    public boolean handleBlockBreakAction(BlockPos pos, Direction face) {
        if (gameType == GameType.SPECTATOR) {
            return false;
        }
        PlayerInteractEvent.LeftClickBlock event =
                new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        BlockState state = player.m_9236_().m_8055_(pos);
        if (!state.m_60795_()) {
            state.m_60686_(player.m_9236_(), pos, player);
        }
        return destroyBlock(pos);
    }

    /** destroyBlock: Forge's BreakEvent (cancellable), then the block is removed and, outside creative, drops what the tool gets. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        // Adventure mode never breaks a block here, while the game allows blocks the held item may
        // destroy.
        if (state.m_60795_() || gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE) {
            return false;
        }
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        boolean creative = gameType == GameType.CREATIVE;
        boolean removed = state.m_60734_().onDestroyedByPlayer(state, level, pos, player, !creative, level.m_6425_(pos));
        if (removed && !creative) {
            ItemStack tool = player.m_21205_();
            ItemStack used = tool.m_41777_();
            if (!tool.m_41619_()) {
                tool.m_41720_().m_6813_(tool, level, state, pos, player);
            }
            state.m_60734_().m_6240_(level, player, pos, state, blockEntity, used);
        }
        return removed;
    }
}
