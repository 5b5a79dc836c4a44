// Stand-in for Forge 47's net.minecraftforge.common.extensions.IForgeMenuType (not the real class).
package net.minecraftforge.common.extensions;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T> {
    /** Menu types made here remember their factory, so the client can hand them the server's extra bytes. */
    Map<MenuType<?>, IContainerFactory<?>> FACTORIES = new WeakHashMap<>();

    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        MenuType<T> type = new MenuType<>(factory, FeatureFlags.f_244332_);
        synchronized (FACTORIES) {
            FACTORIES.put(type, factory);
        }
        return type;
    }

    /** Makes the menu of a type with the extra bytes (null for none); plain types ignore them. */
    @SuppressWarnings("unchecked")
    static <T extends AbstractContainerMenu> T createMenu(MenuType<T> type, int windowId, Inventory playerInv, FriendlyByteBuf extraData) {
        IContainerFactory<T> factory;
        synchronized (FACTORIES) {
            factory = (IContainerFactory<T>) FACTORIES.get(type);
        }
        return factory != null ? factory.create(windowId, playerInv, extraData) : type.m_39985_(windowId, playerInv);
    }
}
