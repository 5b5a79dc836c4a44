// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.CraftingRecipe (not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

/**
 * A crafting-table recipe. Its container parameter is the plain Container because the mod's
 * recipes override the recipe methods with Container parameters and cast to CraftingContainer.
 */
public interface CraftingRecipe extends Recipe<Container> {
    @Override
    default RecipeType<?> m_6671_() {
        return RecipeType.CRAFTING;
    }

    /** category */
    CraftingBookCategory m_245232_();
}
