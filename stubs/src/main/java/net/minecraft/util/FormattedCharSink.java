// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSink (not the real class).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** accept: one code point with its style; false stops the walk. */
    boolean m_6411_(int index, Style style, int codePoint);
}
