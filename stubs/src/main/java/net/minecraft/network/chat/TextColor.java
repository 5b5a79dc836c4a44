// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.TextColor (not the real class).
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/** A text colour: 0xRRGGBB, remembering the ChatFormatting name when it came from one. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        // The real fromRgb builds an unnamed colour. This stub attaches the name of a formatting
        // colour with the same RGB, so m_131274_ then gives that name instead of "#RRGGBB".
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.m_126664_() && f.m_126665_() == (rgb & 0xFFFFFF)) {
                return new TextColor(rgb, f.m_126666_());
            }
        }
        return new TextColor(rgb, null);
    }

    /** fromLegacyFormat */
    public static TextColor m_131270_(ChatFormatting format) {
        return format.m_126664_() ? new TextColor(format.m_126665_(), format.m_126666_()) : null;
    }

    /** parseColor: "#RRGGBB" or a colour name; null when unknown. */
    public static TextColor m_131268_(String text) {
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.m_126657_(text);
        return f == null ? null : m_131270_(f);
    }

    /** serialize */
    public String m_131274_() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && value == other.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return m_131274_();
    }
}
