// Stand-in for JEI's mezz.jei.api.gui.widgets.IRecipeExtrasBuilder (not the real class).
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.IPlaceable;
import net.minecraft.network.chat.FormattedText;

/** Widgets drawn around a recipe's slots: arrows, flames, text, scroll boxes. */
public interface IRecipeExtrasBuilder {
    IPlaceable<?> addRecipeArrow();

    IPlaceable<?> addAnimatedRecipeFlame(int cookTime);

    ITextWidget addText(FormattedText text, int maxWidth, int maxHeight);

    IScrollBoxWidget addScrollBoxWidget(int width, int height, int xPos, int yPos);
}
