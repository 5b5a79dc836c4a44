// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode (not the real class).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.LocalConnection;

/**
 * The client's game mode: attacks and the selected hotbar slot go to the server, and so do container clicks
 * and menu buttons, which the server runs on its menu with the same container id (the client's player on
 * the server, through the in-process connection).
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

    /** tick: the client's selected hotbar slot goes to the server when it changed (ensureHasSentCarriedItem). */
    public void tick() {
        int selected = minecraft.f_91074_.m_150109_().f_35977_;
        if (selected == carriedIndex) {
            return;
        }
        carriedIndex = selected;
        ServerPlayer server = LocalConnection.clientPlayer();
        if (server != null && server.f_8906_ != null) {
            server.f_8906_.handleSetCarriedItem(selected);
        }
    }

    /** handleInventoryButtonClick: only the server acts on a menu button. */
    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer server = LocalConnection.clientPlayer();
        if (server != null && server.f_8906_ != null) {
            server.f_8906_.handleContainerButtonClick(containerId, buttonId);
        }
    }

    /** handleInventoryMouseClick: the click runs on the client's menu at once, then on the server's. */
    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ != containerId) {
            return;
        }
        menu.m_150399_(slotId, button, clickType, player);
        ServerPlayer server = LocalConnection.clientPlayer();
        if (server != null && server.f_8906_ != null) {
            server.f_8906_.handleContainerClick(containerId, slotId, button, clickType);
        }
    }

    /** attack: the server is told (it attacks there), then the client's player attacks too, as the game predicts it. */
    public void m_105223_(Player player, net.minecraft.world.entity.Entity target) {
        ServerPlayer server = LocalConnection.clientPlayer();
        if (server != null && server.f_8906_ != null) {
            server.f_8906_.handleAttack(target.m_19879_());
        }
        if (localPlayerMode != GameType.SPECTATOR) {
            player.m_5706_(target);
            player.m_36334_();
        }
    }

    public GameType m_105295_() {
        return localPlayerMode;
    }

    public void m_105279_(GameType mode) {
        this.localPlayerMode = mode;
    }

    public boolean m_105292_() {
        return localPlayerMode == GameType.CREATIVE;
    }
}
