// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable (not the real class).
package mezz.jei.api.gui.drawable;

/** Something JEI can draw with a size; drawing does nothing here. */
public interface IDrawable {
    int getWidth();

    int getHeight();
}
