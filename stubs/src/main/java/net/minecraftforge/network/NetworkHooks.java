// Stand-in for Forge 47's net.minecraftforge.network.NetworkHooks (not the real class).
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;

public class NetworkHooks {
    private NetworkHooks() {
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {
        });
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    /**
     * Opens the provider's menu for the player on the server and sends the client the menu's type, id,
     * title and the extra bytes the writer wrote; the client builds its own menu from those bytes
     * through the type's factory and opens the screen registered for the type (a factory reading more than
     * was written throws there). Then the menu's contents follow, as on any opened menu.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) {
            player.doCloseContainer();
        }
        int windowId = player.nextContainerCounter();
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        // Forge throws when the extra bytes exceed 32600; this stub sets no limit.
        AbstractContainerMenu menu = containerSupplier.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        // A client that fails to build its menu (or screen) still leaves the menu open here, as over a network.
        player.f_36096_ = menu;
        try {
            if (LocalConnection.client(player) != null) {
                openOnClient(menu.m_6772_(), windowId, containerSupplier.m_5446_(), new FriendlyByteBuf(extraData.copy()));
            }
        } finally {
            // No PlayerContainerEvent.Open is posted here, unlike Forge, which posts it after
            // initMenu.
            player.initMenu(menu);
        }
    }

    /** The client's half: nothing opens for a type with no registered screen. */
    private static void openOnClient(MenuType<?> type, int windowId, Component title, FriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !MenuScreens.m_96199_(type)) {
            return;
        }
        AbstractContainerMenu menu = IForgeMenuType.createMenu(type, windowId, minecraft.f_91074_.m_150109_(), extraData);
        MenuScreens.openFor(menu, minecraft, title);
    }
}
