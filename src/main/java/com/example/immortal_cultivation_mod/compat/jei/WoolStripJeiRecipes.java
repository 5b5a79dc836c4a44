/*
 * Builds display-only crafting recipes for JEI's crafting category, two for each dye colour. One
 * cuts that colour's wool into three strips; the other dyes a strip of any colour with that
 * colour's dye into one strip. They are ShapelessRecipe objects under jei/ ids, and the stripping
 * recipes take their leftover items from WoolStrippingRecipe. ForgingJeiPlugin registers the list
 * that collect returns.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WoolStrippingRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.ItemLike;

public final class WoolStripJeiRecipes {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private WoolStripJeiRecipes() {
    }

    /**
     * Builds display recipes for cutting each wool colour into strips with shears
     * and for dyeing strips of any colour.
     */
    public static List<CraftingRecipe> collect() {
        ArrayList<CraftingRecipe> recipes = new ArrayList<>();
        // Built once and shared by every dyeing recipe: one ingredient that matches a strip of any
        // colour, so JEI cycles through all of them.
        Ingredient strips = Ingredient.m_43929_(Arrays.stream(DyeColor.values())
                .map(ModItems::woolStrip).toArray(Item[]::new));
        for (DyeColor color : DyeColor.values()) {
            // The wool is looked up by a one-argument ResourceLocation, which falls in the default
            // minecraft namespace; its path is the colour's string form plus _wool.
            Item wool = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(
                    color.m_41065_() + "_wool"));
            // Output is three strips of this colour, made from this colour's wool and the second
            // listed ingredient.
            recipes.add(new ShapelessRecipe(id("wool_stripping/" + color.m_41065_()), "",
                    CraftingBookCategory.MISC,
                    new ItemStack(ModItems.woolStrip(color), 3),
                    NonNullList.m_122783_(Ingredient.f_43901_,
                            Ingredient.m_43929_(new ItemLike[]{wool}),
                            Ingredient.m_43929_(new ItemLike[]{Items.f_42574_}))) {
                // Leftovers follow the real wool-stripping recipe.
                public NonNullList<ItemStack> getRemainingItems(CraftingContainer inventory) {
                    // Builds a new WoolStrippingRecipe with the same id path on each call and
                    // returns its leftovers for the given grid.
                    return new WoolStrippingRecipe(
                            id("wool_stripping/" + color.m_41065_()),
                            CraftingBookCategory.MISC).getRemainingItems(inventory);
                }

                // Routes the Container form to the CraftingContainer overload by casting, so a
                // container that is not a CraftingContainer throws ClassCastException.
                public NonNullList m_7457_(Container container) {
                    return getRemainingItems((CraftingContainer) container);
                }
            });
            // Dyeing recipe: a strip of any colour plus this colour's dye gives one strip of this
            // colour.
            recipes.add(new ShapelessRecipe(id("wool_strip_dyeing/" + color.m_41065_()), "",
                    CraftingBookCategory.MISC, new ItemStack(ModItems.woolStrip(color)),
                    NonNullList.m_122783_(Ingredient.f_43901_, strips,
                            Ingredient.m_43929_(new ItemLike[]{DyeItem.m_41082_(color)}))));
        }
        // Returns an unmodifiable copy holding two recipes per colour.
        return List.copyOf(recipes);
    }

    private static ResourceLocation id(String path) {
        // Puts every id under jei/ in the mod namespace; id("wool_stripping/red") gives
        // immortal_cultivation_mod:jei/wool_stripping/red.
        return new ResourceLocation("immortal_cultivation_mod", "jei/" + path);
    }
}
