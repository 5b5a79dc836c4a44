// Stand-in for JEI's mezz.jei.api.gui.widgets.IScrollBoxWidget (not the real class).
package mezz.jei.api.gui.widgets;

import java.util.List;
import net.minecraft.network.chat.FormattedText;

public interface IScrollBoxWidget {
    IScrollBoxWidget setContents(List<FormattedText> text);
}
