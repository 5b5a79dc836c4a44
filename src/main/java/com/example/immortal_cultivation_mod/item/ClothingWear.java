/*
 * Maps an item's damage to one of four wear stages and builds the matching armour texture paths,
 * so stage(stack) can index the array from textures(name).
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ClothingWear {
    private static final String[] SUFFIXES = {"", "_worn", "_damaged", "_tattered"};

    private ClothingWear() {
    }

    public static int stage(ItemStack stack) {
        // Null or empty stacks count as unworn.
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        int maximum = stack.m_41776_();
        // Items that cannot take damage stay at stage 0.
        if (maximum <= 0) {
            return 0;
        }
        // Long math avoids overflow; with maximum 100, damage 49 gives 1, 50 gives 2, 99 gives 3
        // and 100 gives 4, bounded to 3.
        return GameApi.clamp(((long) stack.m_41773_() * 4L) / maximum, 0, 3);
    }

    public static ResourceLocation[] textures(String name) {
        ResourceLocation[] textures = new ResourceLocation[SUFFIXES.length];
        for (int i = 0; i < textures.length; i++) {
            // Index 1 for name robe gives textures/item/armor/robe_worn.png in the mod namespace.
            textures[i] = new ResourceLocation("immortal_cultivation_mod",
                "textures/item/armor/" + name + SUFFIXES[i] + ".png");
        }
        return textures;
    }
}
