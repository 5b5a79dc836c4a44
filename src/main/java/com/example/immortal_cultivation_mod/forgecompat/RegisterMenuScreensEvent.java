/*
 * Mod-bus event that holds no state; its register call binds a menu type to a screen factory
 * through MenuScreens.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Thin event API for binding a menu type to its screen. */
public final class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    public <M extends AbstractContainerMenu, S extends AbstractContainerScreen<M>> void register(
            MenuType<M> type, Factory<M, S> factory) {
        // The (menu, inventory, title) signature of create matches what m_96206_ accepts, so the
        // factory can be passed as a method reference.
        MenuScreens.m_96206_(type, factory::create);
    }

    public interface Factory<M extends AbstractContainerMenu, S extends AbstractContainerScreen<M>> {
        S create(M menu, Inventory inventory, Component title);
    }
}
