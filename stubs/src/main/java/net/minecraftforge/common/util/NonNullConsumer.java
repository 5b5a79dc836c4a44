// Stand-in for Forge 47's net.minecraftforge.common.util.NonNullConsumer (not the real class).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}
