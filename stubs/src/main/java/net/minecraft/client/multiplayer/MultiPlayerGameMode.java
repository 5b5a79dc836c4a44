// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode (not the real class).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.LocalConnection;

/**
 * The client's game mode: attacks, uses of items, blocks and entities, and the selected hotbar slot go to the
 * server, and so do container clicks and menu buttons, which the server runs on its menu with the same
 * container id (the client's player on the server, through the in-process connection). Uses run on the
 * client too, as the game predicts them.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private int carriedIndex;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The server's end of the local player's connection, or null. */
    private static ServerGamePacketListenerImpl toServer() {
        ServerPlayer server = LocalConnection.clientPlayer();
        return server != null ? server.f_8906_ : null;
    }

    public void tick() {
        // Only the hotbar slot is sent. The game's tick also ticks the connection, or handles its
        // disconnection once it is closed.
        ensureHasSentCarriedItem();
    }

    /** ensureHasSentCarriedItem: the client's selected hotbar slot goes to the server when it changed. */
    private void ensureHasSentCarriedItem() {
        int selected = minecraft.f_91074_.m_150109_().f_35977_;
        if (selected == carriedIndex) {
            return;
        }
        carriedIndex = selected;
        if (toServer() != null) {
            toServer().handleSetCarriedItem(selected);
        }
    }

    /** handleInventoryButtonClick: only the server acts on a menu button. */
    public void m_105208_(int containerId, int buttonId) {
        if (toServer() != null) {
            toServer().handleContainerButtonClick(containerId, buttonId);
        }
    }

    /** handleInventoryMouseClick: the click runs on the client's menu at once, then on the server's. */
    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ != containerId) {
            return;
        }
        menu.m_150399_(slotId, button, clickType, player);
        if (toServer() != null) {
            toServer().handleContainerClick(containerId, slotId, button, clickType);
        }
    }

    /** attack: the server is told (it attacks there), then the client's player attacks too, as the game predicts it. */
    public void m_105223_(Player player, Entity target) {
        ensureHasSentCarriedItem();
        if (toServer() != null) {
            toServer().handleAttack(target.m_19879_());
        }
        if (localPlayerMode != GameType.SPECTATOR) {
            player.m_5706_(target);
            player.m_36334_();
        }
    }

    /** interact: the server is told, then the client's player interacts with the entity too. */
    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) {
        ensureHasSentCarriedItem();
        if (toServer() != null) {
            toServer().handleInteract(target.m_19879_(), hand, null);
        }
        return localPlayerMode == GameType.SPECTATOR ? InteractionResult.PASS : player.m_36157_(target, hand);
    }

    /** interactAt: as interact, at the point hit (relative to the entity). */
    public InteractionResult m_105230_(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        ensureHasSentCarriedItem();
        Vec3 location = hit.m_82450_().m_82492_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        if (toServer() != null) {
            toServer().handleInteract(target.m_19879_(), hand, location);
        }
        return localPlayerMode == GameType.SPECTATOR ? InteractionResult.PASS : target.m_7111_(player, location, hand);
    }

    /**
     * useItemOn: on the client Forge's RightClickBlock (a cancelled one answers with its cancellation result),
     * the block's use (unless the player sneaks with something in hand), then the stack's useOn (creative keeps
     * the count); then the server's use of the same hit.
     */
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ensureHasSentCarriedItem();
        InteractionResult result = performUseItemOn(player, hand, hit);
        if (toServer() != null) {
            toServer().handleUseItemOn(hand, hit);
        }
        return result;
    }

    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        ItemStack stack = player.m_21120_(hand);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        if (localPlayerMode == GameType.SPECTATOR) {
            return InteractionResult.SUCCESS;
        }
        // Unlike Forge's client, this stub ignores the event's block and item results, the stack's
        // onItemUseFirst and items that bypass sneaking.
        boolean skipBlock = player.m_6144_() && (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_());
        if (!skipBlock) {
            InteractionResult result = minecraft.f_91073_.m_8055_(pos).m_60664_(minecraft.f_91073_, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41661_(new UseOnContext(player, hand, hit));
        if (localPlayerMode == GameType.CREATIVE) {
            stack.m_41764_(count);
        }
        return result;
    }

    /**
     * useItem: on the client, unless the item is on cooldown, Forge's RightClickItem (a cancelled one answers
     * with its cancellation result), then the stack's use, whose result goes into the hand; then the server's use.
     */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        ensureHasSentCarriedItem();
        InteractionResult result = InteractionResult.PASS;
        ItemStack stack = player.m_21120_(hand);
        if (!player.m_36335_().m_41519_(stack.m_41720_())) {
            PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                result = event.getCancellationResult();
            } else {
                InteractionResultHolder<ItemStack> used = stack.m_41682_(minecraft.f_91073_, player, hand);
                if (used.m_19095_() != stack) {
                    player.m_21008_(hand, used.m_19095_());
                }
                result = used.m_19089_();
            }
        }
        if (toServer() != null) {
            toServer().handleUseItem(hand);
        }
        return result;
    }

    /** releaseUsingItem: the server is told (it releases there), then the client's player lets go too. */
    public void m_105277_(Player player) {
        ensureHasSentCarriedItem();
        if (toServer() != null) {
            toServer().handleReleaseUsingItem();
        }
        player.m_21253_();
    }

    public GameType m_105295_() {
        return localPlayerMode;
    }

    public void m_105279_(GameType mode) {
        // Only the mode is set. The game also keeps the previous mode and updates the player's
        // abilities for the new one.
        this.localPlayerMode = mode;
    }

    public boolean m_105292_() {
        return localPlayerMode == GameType.CREATIVE;
    }
}
