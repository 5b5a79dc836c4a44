// Stand-in for JEI's mezz.jei.api.recipe.category.IRecipeCategory (not the real class).
package mezz.jei.api.recipe.category;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** One tab of JEI: how a recipe of its type is laid out. */
public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();

    Component getTitle();

    IDrawable getIcon();

    default int getWidth() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }

    void setRecipe(IRecipeLayoutBuilder builder, T recipe, IFocusGroup focuses);

    default void createRecipeExtras(IRecipeExtrasBuilder builder, T recipe, IFocusGroup focuses) {
    }

    /** A unique id of the recipe (lookups, bookmarks), or null. */
    default ResourceLocation getRegistryName(T recipe) {
        return null;
    }
}
