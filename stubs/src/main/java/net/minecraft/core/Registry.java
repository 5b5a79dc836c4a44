// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (not the real class).
package net.minecraft.core;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** key */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** getKey: the name a value is registered under, or null. */
    ResourceLocation m_7981_(T value);

    /** get by name, or null. */
    T m_7745_(ResourceLocation name);

    /** containsKey */
    boolean m_7804_(ResourceLocation name);

    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** stream */
    default Stream<T> m_123024_() {
        return java.util.stream.StreamSupport.stream(spliterator(), false);
    }

    /** register */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation name, T value) {
        ((MappedRegistry<V>) registry).put(name, value);
        return value;
    }
}
