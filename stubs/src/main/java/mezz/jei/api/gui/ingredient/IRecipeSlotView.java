// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView (not the real class).
package mezz.jei.api.gui.ingredient;

import java.util.List;
import java.util.Optional;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

/** A laid-out slot as seen when its tooltip is built. */
public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    Optional<String> getSlotName();

    List<ItemStack> getItemStacks();
}
