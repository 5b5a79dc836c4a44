// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.MenuScreens (not the real class).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // The vanilla screens the game registers itself.
        m_96206_(MenuType.f_39959_, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
        // Only these two vanilla screens are registered here; the game registers many more.
        m_96206_(MenuType.f_39968_, net.minecraft.client.gui.screens.inventory.CraftingScreen::new);
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    /** Opens the screen registered for the menu type on the client, with a fresh client-side menu. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void m_96201_(MenuType<T> type, Minecraft minecraft,
            int containerId, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // An unregistered type silently does nothing here, where the game logs a warning.
        if (constructor != null) {
            constructor.m_96209_(title, type, minecraft, containerId);
        }
    }

    /** Opens the screen registered for the menu's type over a client menu already made (Forge's open message). */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean openFor(T menu, Minecraft minecraft, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(menu.m_6772_());
        if (constructor == null) {
            return false;
        }
        Screen screen = constructor.m_96214_(menu, minecraft.f_91074_.m_150109_(), title);
        minecraft.f_91074_.f_36096_ = menu;
        minecraft.m_91152_(screen);
        return true;
    }

    public static boolean m_96199_(MenuType<?> type) {
        return SCREENS.containsKey(type);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        default void m_96209_(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            U screen = m_96214_(type.m_39985_(containerId, minecraft.f_91074_.m_150109_()),
                    minecraft.f_91074_.m_150109_(), title);
            minecraft.f_91074_.f_36096_ = screen.m_6262_();
            minecraft.m_91152_(screen);
        }

        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
