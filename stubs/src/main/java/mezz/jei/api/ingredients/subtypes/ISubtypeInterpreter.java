// Stand-in for JEI's mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter (not the real class).
package mezz.jei.api.ingredients.subtypes;

/** Tells stacks of one item apart: equal subtype data means the same JEI entry. */
public interface ISubtypeInterpreter<T> {
    Object getSubtypeData(T ingredient, UidContext context);

    String getLegacyStringSubtypeInfo(T ingredient, UidContext context);
}
