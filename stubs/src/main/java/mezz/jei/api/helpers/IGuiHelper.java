// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper (not the real class).
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    IDrawable createDrawableItemStack(ItemStack ingredient);

    IDrawable createDrawableItemLike(ItemLike itemLike);
}
