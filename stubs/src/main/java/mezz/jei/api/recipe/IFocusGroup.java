// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup (not the real class).
package mezz.jei.api.recipe;

/** The ingredients the player is looking up (none when browsing a category). */
public interface IFocusGroup {
    boolean isEmpty();
}
