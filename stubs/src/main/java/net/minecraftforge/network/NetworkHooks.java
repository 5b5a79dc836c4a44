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

public class NetworkHooks {
    /**
     * The client half of opening a menu: gets the server's menu, its id, title and the extra bytes
     * the server wrote (from which IForgeMenuType.createMenu builds a menu of its own). The default
     * shows the screen registered for the menu's type on the in-process client, over the server's
     * menu itself, as the launcher's client shares menus with the integrated server.
     */
    public interface ClientMenuOpener {
        void open(AbstractContainerMenu serverMenu, int windowId, Component title, FriendlyByteBuf extraData);
    }

    public static volatile ClientMenuOpener clientMenuOpener = NetworkHooks::openOnLocalClient;

    private static void openOnLocalClient(AbstractContainerMenu serverMenu, int windowId, Component title, FriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.f_91074_ != null) {
            MenuScreens.openFor(serverMenu, minecraft, title);
        }
    }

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
     * Opens the provider's menu for the player on the server, then hands the menu, its id, title
     * and the extra bytes to the player's client (see ClientMenuOpener).
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        int windowId = player.nextContainerCounter();
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        AbstractContainerMenu menu = containerSupplier.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        player.f_36096_ = menu;
        ClientMenuOpener opener = clientMenuOpener;
        if (opener != null && LocalConnection.isLocalClient(player)) {
            FriendlyByteBuf sent = new FriendlyByteBuf(extraData.copy());
            opener.open(menu, windowId, containerSupplier.m_5446_(), sent);
        }
    }
}
