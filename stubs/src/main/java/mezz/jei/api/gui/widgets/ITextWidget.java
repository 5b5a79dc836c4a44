// Stand-in for JEI's mezz.jei.api.gui.widgets.ITextWidget (not the real class).
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.placement.IPlaceable;

public interface ITextWidget extends IPlaceable<ITextWidget> {
    ITextWidget setTextAlignment(HorizontalAlignment horizontalAlignment);
}
