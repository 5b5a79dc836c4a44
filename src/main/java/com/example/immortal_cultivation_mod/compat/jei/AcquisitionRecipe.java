/*
 * Holds one JEI way of getting an item: its id, kind, source name and icon, result, note lines,
 * and extra items used for lookups.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record AcquisitionRecipe(ResourceLocation id, Kind kind, Component sourceName, ItemStack sourceIcon,
                                ItemStack result, List<Component> details,
                                List<ItemStack> relatedItems) {
    public enum Kind { MOB, BLOCK, CHEST, FLAME }

    /**
     * Copies both lists, so later changes to the caller's lists cannot alter the recipe.
     */
    public AcquisitionRecipe {
        details = List.copyOf(details);
        relatedItems = List.copyOf(relatedItems);
    }
}
