// Stand-in for JEI's mezz.jei.api.gui.builder.IIngredientAcceptor (not the real class).
package mezz.jei.api.gui.builder;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Takes the ingredients of a slot (several cycle in turn). */
public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    THIS addItemStack(ItemStack itemStack);

    THIS addItemStacks(List<ItemStack> itemStacks);

    THIS addItemLike(ItemLike itemLike);
}
