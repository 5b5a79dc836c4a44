/*
 * Static helpers that draw a Component inside a box, shrinking it until it fits. drawFittedWrapped
 * wraps the text over several lines and lowers the scale until the whole block fits maxHeight,
 * while drawFittedSingle shrinks one line to maxWidth. Wrapping goes through wrap, which keeps
 * explicit line breaks.
 */
package com.example.immortal_cultivation_mod.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class CultivationGuiText {
    private static final int LINE_HEIGHT = 10;
    private static final float MIN_SCALE = 0.32F;

    private CultivationGuiText() {
    }

    public static void drawFittedWrapped(GuiGraphics graphics, Font font, Component text, int x, int y, int maxWidth, int maxHeight, int color, boolean shadow) {
        drawFittedWrapped(graphics, font, text, x, y, maxWidth, maxHeight, color, shadow, LINE_HEIGHT);
    }

    public static void drawFittedWrapped(GuiGraphics graphics, Font font, Component text, int x, int y, int maxWidth, int maxHeight, int color, boolean shadow, int lineHeight) {
        // A box with no width or no height draws nothing.
        if (maxWidth <= 0 || maxHeight <= 0) {
            return;
        }
        // Kept at 1 or more so the fit tests and the division in the fallback below never use
        // zero.
        int safeLineHeight = Math.max(1, lineHeight);
        float scale = 1.0F;
        List<FormattedCharSequence> lines = wrap(font, text, maxWidth);
        // Scale drops by 0.04 per step from 1.0 and stops at MIN_SCALE, so the loop runs about 17
        // times at most.
        while (scale > MIN_SCALE && lines.size() * safeLineHeight * scale > maxHeight) {
            scale = Math.max(MIN_SCALE, scale - 0.04F);
            // Rewrapping at maxWidth / scale lets the shrunken lines still fill the box: maxWidth
            // 100 at scale 0.8 wraps at 125 units, which are drawn 100 pixels wide.
            lines = wrap(font, text, Math.max(20, Math.round(maxWidth / scale)));
        }
        if (!lines.isEmpty() && lines.size() * safeLineHeight * scale > maxHeight) {
            // Used when even MIN_SCALE overflows: the exact fitting ratio, floored at 0.20; 20
            // lines of height 10 in a 50-high box give 50 / 200 = 0.25.
            scale = Math.max(0.20F, maxHeight / (float)(lines.size() * safeLineHeight));
            lines = wrap(font, text, Math.max(20, Math.round(maxWidth / scale)));
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        for (int i = 0; i < lines.size(); i++) {
            graphics.m_280649_(font, lines.get(i), 0, i * safeLineHeight, color, shadow);
        }
        graphics.m_280168_().m_85849_();
    }

    public static void drawFittedSingle(GuiGraphics graphics, Font font, Component text, int x, int y, int maxWidth, int color, boolean shadow) {
        int textWidth = font.m_92852_(text);
        if (textWidth <= maxWidth) {
            graphics.m_280614_(font, text, x, y, color, shadow);
            return;
        }
        // Shrinks to fit but never below 0.40: text 300 wide in a 90-wide box gives 0.3, raised to
        // 0.40, so it is drawn 120 wide.
        float scale = Math.max(0.40F, maxWidth / (float)Math.max(1, textWidth));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(font, text, 0, 0, color, shadow);
        graphics.m_280168_().m_85849_();
    }

    private static List<FormattedCharSequence> wrap(Font font, Component text, int width) {
        List<FormattedCharSequence> result = new ArrayList<>();
        // Splits on any line break with limit -1, so every empty paragraph, trailing ones
        // included, becomes a blank line and keeps its vertical gap.
        for (String paragraph : text.getString().split("\\R", -1)) {
            if (paragraph.isEmpty()) {
                result.add(Component.m_237119_().m_130948_(text.m_7383_()).m_7532_());
            } else {
                result.addAll(font.m_92923_(Component.m_237113_(paragraph).m_130948_(text.m_7383_()), width));
            }
        }
        return result;
    }
}
