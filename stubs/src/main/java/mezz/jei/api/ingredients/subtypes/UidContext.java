// Stand-in for JEI's mezz.jei.api.ingredients.subtypes.UidContext (not the real class).
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
