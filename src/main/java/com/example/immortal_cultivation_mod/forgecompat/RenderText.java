/*
 * Sets a text color on a mutable component or on a style, taking either a packed int or a
 * TextColor.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Text color helpers. */
public final class RenderText {
    private RenderText() {}

    public static MutableComponent withColor(MutableComponent text, int color) {
        // The color is applied through a style function on the component, and the MutableComponent
        // that m_130938_ returns is passed back so calls can chain.
        return text.m_130938_(style -> style.m_178520_(color));
    }

    public static MutableComponent withColor(MutableComponent text, TextColor color) {
        return text.m_130938_(style -> style.m_131148_(color));
    }

    public static Style withColor(Style style, int color) {
        return style.m_178520_(color);
    }

    public static Style withColor(Style style, TextColor color) {
        return style.m_131148_(color);
    }
}
