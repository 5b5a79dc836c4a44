// Stand-in for Minecraft 1.20.1's com.mojang.datafixers.types.Type (not the real class).
package com.mojang.datafixers.types;

public abstract class Type<A> {
    protected Type() {
    }
}
