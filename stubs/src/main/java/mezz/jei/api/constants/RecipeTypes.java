// Stand-in for JEI's mezz.jei.api.constants.RecipeTypes (not the real class).
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.CraftingRecipe;

/** JEI's built-in recipe types the mod adds recipes to. */
public final class RecipeTypes {
    public static final RecipeType<CraftingRecipe> CRAFTING =
            RecipeType.create("minecraft", "crafting", CraftingRecipe.class);

    private RecipeTypes() {
    }
}
