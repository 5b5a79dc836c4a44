// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.Applicative (not the real class).
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** Combines several wrapped values into one wrapped result. */
public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    /** Combines the fields into one result built from their values (in order). */
    <R> App<F, R> combine(List<? extends App<F, ?>> fields, Function<Object[], R> function);

    interface Mu {
    }
}
