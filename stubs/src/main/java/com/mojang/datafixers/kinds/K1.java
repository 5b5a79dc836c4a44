// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.K1 (not the real class).
package com.mojang.datafixers.kinds;

/** Marks a type constructor with one parameter. */
public interface K1 {
}
