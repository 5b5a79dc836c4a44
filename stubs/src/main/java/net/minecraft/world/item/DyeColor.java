// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeColor (not the real class).
package net.minecraft.world.item;

import javax.annotation.Nullable;

/**
 * This stub keeps only ids and names and lacks the game's colour values for textures, fireworks,
 * text and maps.
 */
public enum DyeColor {
    WHITE(0, "white"),
    ORANGE(1, "orange"),
    MAGENTA(2, "magenta"),
    LIGHT_BLUE(3, "light_blue"),
    YELLOW(4, "yellow"),
    LIME(5, "lime"),
    PINK(6, "pink"),
    GRAY(7, "gray"),
    LIGHT_GRAY(8, "light_gray"),
    CYAN(9, "cyan"),
    PURPLE(10, "purple"),
    BLUE(11, "blue"),
    BROWN(12, "brown"),
    GREEN(13, "green"),
    RED(14, "red"),
    BLACK(15, "black");

    private final int id;
    private final String name;

    DyeColor(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** getId */
    public int m_41060_() {
        return id;
    }

    /** getName */
    public String m_41065_() {
        return name;
    }

    /** byId */
    public static DyeColor m_41053_(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    /** byName */
    @Nullable
    public static DyeColor m_41057_(String name, @Nullable DyeColor fallback) {
        for (DyeColor color : values()) {
            if (color.name.equals(name)) {
                return color;
            }
        }
        return fallback;
    }

    @Override
    public String toString() {
        return name;
    }
}
