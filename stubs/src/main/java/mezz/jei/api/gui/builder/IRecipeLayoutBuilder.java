// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeLayoutBuilder (not the real class).
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    default IRecipeSlotBuilder addInputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.INPUT, x, y);
    }

    default IRecipeSlotBuilder addOutputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.OUTPUT, x, y);
    }

    /** Ingredients that take part in lookups without a visible slot. */
    IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role);
}
