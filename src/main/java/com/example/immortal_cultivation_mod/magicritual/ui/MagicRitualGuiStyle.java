/*
 * Holds the shared look of the ritual selection screens: a text colour, a window-frame helper and
 * a Button subclass. All of the drawing is handed to CultivationGuiTextures.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.screen.CultivationGuiTextures;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class MagicRitualGuiStyle {

    /**
     * An ARGB value with a fully opaque alpha byte; the screens pass it when drawing their titles.
     */
    static final int TEXT_COLOR = 0xFF30362F;

    /**
     * The class only has static members and nested types, so no instance is ever needed.
     */
    private MagicRitualGuiStyle() {
    }

    /**
     * The inner box is inset 14 on the left, right and bottom and 40 from the top, which leaves
     * room for the title. A 260 by 170 window gets a 232 by 116 box starting at (x+14, y+40).
     */
    static void drawWindow(GuiGraphics graphics, int x, int y, int width, int height) {
        CultivationGuiTextures.drawLandscape(graphics, x, y, width, height);
        CultivationGuiTextures.drawInnerBox(graphics, x + 14, y + 40, width - 28, height - 54);
    }

    static final class RitualButton extends Button {
        RitualButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.f_252438_);
        }

        /**
         * Replaces the inherited widget drawing with the textured button and its label, passing
         * the position, size, f_93623_ and, for the button, the result of m_198029_.
         */
        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            CultivationGuiTextures.drawButton(graphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, this.f_93623_,
                    this.m_198029_());
            CultivationGuiTextures.drawButtonText(graphics, this.m_6035_(), this.m_252754_(), this.m_252907_(), this.f_93618_,
                    this.f_93619_, this.f_93623_);
        }
    }
}
