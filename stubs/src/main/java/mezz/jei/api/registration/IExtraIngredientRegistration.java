// Stand-in for JEI's mezz.jei.api.registration.IExtraIngredientRegistration (not the real class).
package mezz.jei.api.registration;

import java.util.Collection;
import net.minecraft.world.item.ItemStack;

public interface IExtraIngredientRegistration {
    void addExtraItemStacks(Collection<ItemStack> extraItemStacks);
}
