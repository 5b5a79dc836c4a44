// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.CraftingScreen (not the real class):
// the crafting table's screen, drawing nothing; its slots are clicked through the menu as on any container screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

public class CraftingScreen extends AbstractContainerScreen<CraftingMenu> {
    /**
     * Minecraft's screen also adds a recipe book and moves the title to x 29.
     */
    public CraftingScreen(CraftingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
