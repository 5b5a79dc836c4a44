// Stand-in for Forge 47's net.minecraftforge.common.util.NonNullSupplier (not the real class).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
