// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode (not the real class).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

/**
 * The client's game mode: container clicks and buttons are handed to the server side (the launcher
 * sets where they go; by default they run on the player's open menu, which in the single-JVM host
 * is the menu the server opened).
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private ServerSide serverSide;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void setServerSide(ServerSide serverSide) {
        this.serverSide = serverSide;
    }

    public void m_105208_(int containerId, int buttonId) {
        if (serverSide != null) {
            serverSide.containerButton(containerId, buttonId);
            return;
        }
        Player player = minecraft.f_91074_;
        AbstractContainerMenu menu = player == null ? null : player.f_36096_;
        if (menu != null && menu.f_38840_ == containerId) {
            menu.m_6366_(player, buttonId);
        }
    }

    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) {
        if (serverSide != null) {
            serverSide.containerClick(containerId, slotId, button, clickType);
            return;
        }
        AbstractContainerMenu menu = player.f_36096_;
        if (menu != null && menu.f_38840_ == containerId) {
            menu.m_150399_(slotId, button, clickType, player);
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

    /** Where container clicks go on the server. */
    public interface ServerSide {
        void containerButton(int containerId, int buttonId);

        void containerClick(int containerId, int slotId, int button, ClickType clickType);
    }
}
