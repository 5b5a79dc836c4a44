// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.IGuiOverlay (not the real class).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

/** One HUD layer, drawn each frame with the screen size. */
@FunctionalInterface
public interface IGuiOverlay {
    void render(Gui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
