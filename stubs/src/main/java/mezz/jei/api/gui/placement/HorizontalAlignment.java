// Stand-in for JEI's mezz.jei.api.gui.placement.HorizontalAlignment (not the real class).
package mezz.jei.api.gui.placement;

public enum HorizontalAlignment {
    LEFT,
    CENTER,
    RIGHT
}
