// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderLookup (not the real class).
package net.minecraft.core;

/** Lookups of registered values; the mod only passes the provider of all registries around. */
public interface HolderLookup<T> {
    /** Lookups for every registry. */
    interface Provider {
    }
}
