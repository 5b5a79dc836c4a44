// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen (not the real class).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    public boolean m_194018_() {
        // Needs 120 free pixels past the panel, where the game needs 32.
        return f_97735_ + f_97726_ + 2 + 120 <= f_96543_;
    }
}
