// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeItem (not the real class).
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> ITEM_BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor color, Item.Properties properties) {
        super(properties);
        this.dyeColor = color;
        ITEM_BY_COLOR.put(color, this);
    }

    /** getDyeColor */
    public DyeColor m_41089_() {
        return dyeColor;
    }

    /** byColor */
    public static DyeItem m_41082_(DyeColor color) {
        // The Items load is stub-only; Minecraft just reads the map.
        if (ITEM_BY_COLOR.isEmpty()) {
            // The vanilla dyes are built when Items is first loaded.
            Items.f_41852_.m_5456_();
        }
        return ITEM_BY_COLOR.get(color);
    }
}
