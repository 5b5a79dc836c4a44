package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

/** A strip of wool in one dye color; strips of one color sew into a cloth sheath. */
public class WoolStripItem extends Item {
    /**
     * Fixed at construction, so each color is its own item.
     */
    private final DyeColor color;

    public WoolStripItem(Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }

    public DyeColor color() {
        return color;
    }
}
