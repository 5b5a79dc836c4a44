/*
 * Shows a window with one button per entry in RADII. A click sends a ServerboundPlaceCenterPayload
 * with that radius through PacketDistributor and then calls m_7379_. The grid size, window height
 * and button positions are all derived from the constants, so adding a radius resizes the layout.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundPlaceCenterPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RadiusSelectionScreen extends Screen {

    /**
     * Each value is both shown in its button label and sent unchanged to the server.
     */
    private static final int[] RADII = {3, 5, 7, 9, 11};
    private static final int COLUMNS = 5;
    private static final int BUTTON_W = 56;
    private static final int BUTTON_H = 18;
    private static final int GAP = 2;
    /**
     * Ceiling division: five radii over five columns gives one row, and six would give two.
     */
    private static final int ROWS = (RADII.length + COLUMNS - 1) / COLUMNS;
    private static final int WINDOW_W = 316;
    /**
     * With one row this is 84, and the inner box from drawWindow then spans y+40 to y+70, which
     * fits the buttons at y+52 to y+70 exactly.
     */
    private static final int WINDOW_H = 64 + ROWS * 20;

    protected RadiusSelectionScreen() {
        super(Component.m_237115_("gui.immortal_cultivation_mod.select_radius"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int centerX = this.f_96543_ / 2;
        int top = (this.f_96544_ - WINDOW_H) / 2 + 52;
        // 5 * 56 + 4 * 2 = 288, which equals the inner box width of 316 - 28, so the grid fills
        // the box edge to edge.
        int gridWidth = COLUMNS * BUTTON_W + (COLUMNS - 1) * GAP;
        int left = centerX - gridWidth / 2;
        for (int index = 0; index < RADII.length; index++) {
            int radius = RADII[index];
            // Fills the grid column by column: with ROWS of 1 each index gets its own column in
            // row 0, and with ROWS of 2 indices 0 and 1 would share column 0.
            int column = index / ROWS;
            int row = index % ROWS;
            int x = left + column * (BUTTON_W + GAP);
            int y = top + row * (BUTTON_H + GAP);
            // radius is a fresh local on each iteration, so each lambda captures its own value
            // rather than the loop index.
            this.m_142416_(new MagicRitualGuiStyle.RitualButton(x, y, BUTTON_W, BUTTON_H,
                    Component.m_237110_("gui.immortal_cultivation_mod.center_radius", radius),
                    btn -> this.selectRadius(radius)));
        }
    }

    /**
     * Empty on purpose, so the call in m_88315_ paints nothing behind the window.
     */
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = (this.f_96543_ - WINDOW_W) / 2;
        int y = (this.f_96544_ - WINDOW_H) / 2;
        MagicRitualGuiStyle.drawWindow(graphics, x, y, WINDOW_W, WINDOW_H);
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                this.f_96543_ / 2 - this.f_96547_.m_92852_(this.f_96539_) / 2, y + 20,
                MagicRitualGuiStyle.TEXT_COLOR, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The radius goes to the server as a plain int, and m_7379_ is called only after the payload
     * has been handed to PacketDistributor.
     */
    private void selectRadius(int radius) {
        PacketDistributor.sendToServer(new ServerboundPlaceCenterPayload(radius));
        this.m_7379_();
    }
}
