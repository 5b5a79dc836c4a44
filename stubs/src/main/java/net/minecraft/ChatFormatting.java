// Stand-in for Minecraft 1.20.1's net.minecraft.ChatFormatting (not the real class).
package net.minecraft;

import java.util.Locale;

/** The sixteen text colours and the text formats, each with its legacy code character. */
public enum ChatFormatting {
    BLACK("BLACK", '0', 0, 0x000000),
    DARK_BLUE("DARK_BLUE", '1', 1, 0x0000AA),
    DARK_GREEN("DARK_GREEN", '2', 2, 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 3, 0x00AAAA),
    DARK_RED("DARK_RED", '4', 4, 0xAA0000),
    DARK_PURPLE("DARK_PURPLE", '5', 5, 0xAA00AA),
    GOLD("GOLD", '6', 6, 0xFFAA00),
    GRAY("GRAY", '7', 7, 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 8, 0x555555),
    BLUE("BLUE", '9', 9, 0x5555FF),
    GREEN("GREEN", 'a', 10, 0x55FF55),
    AQUA("AQUA", 'b', 11, 0x55FFFF),
    RED("RED", 'c', 12, 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 13, 0xFF55FF),
    YELLOW("YELLOW", 'e', 14, 0xFFFF55),
    WHITE("WHITE", 'f', 15, 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', true),
    BOLD("BOLD", 'l', true),
    STRIKETHROUGH("STRIKETHROUGH", 'm', true),
    UNDERLINE("UNDERLINE", 'n', true),
    ITALIC("ITALIC", 'o', true),
    RESET("RESET", 'r', -1, null);


    private final String name;
    private final char code;
    private final boolean isFormat;
    private final int id;
    private final Integer color;

    ChatFormatting(String name, char code, int id, Integer color) {
        this.name = name;
        this.code = code;
        this.isFormat = false;
        this.id = id;
        this.color = color;
    }

    ChatFormatting(String name, char code, boolean isFormat) {
        this.name = name;
        this.code = code;
        this.isFormat = isFormat;
        this.id = -1;
        this.color = null;
    }

    /** isColor */
    public boolean m_126664_() {
        return !isFormat && this != RESET;
    }

    /** getColor: 0xRRGGBB, or null for formats. */
    public Integer m_126665_() {
        return color;
    }

    /** getName */
    public String m_126666_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** getByName */
    public static ChatFormatting m_126657_(String name) {
        if (name == null) {
            return null;
        }
        for (ChatFormatting f : values()) {
            // Only lower-casing and turning spaces into underscores here, so "darkblue" gives
            // null; Minecraft strips every non-letter and matches it to DARK_BLUE.
            if (f.m_126666_().equals(name.toLowerCase(Locale.ROOT).replace(" ", "_"))) {
                return f;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
