// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (not the real class).
package net.minecraft.core;

import java.util.Optional;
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

    /** getId */
    int m_7447_(T value);

    /** byId */
    T m_7942_(int id);

    /** The holder of a registered value (stand-in helper behind the holder methods). */
    Holder.Reference<T> referenceFor(T value);

    /** get(key) */
    default T m_6246_(ResourceKey<T> key) {
        return key == null ? null : m_7745_(key.m_135782_());
    }

    /** holders */
    default Stream<Holder.Reference<T>> m_203611_() {
        return m_123024_().map(this::referenceFor);
    }

    /** getHolder(key) */
    default Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        return Optional.ofNullable(m_6246_(key)).map(this::referenceFor);
    }

    /** getHolderOrThrow(key) */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    /** getHolder(id) */
    default Optional<Holder.Reference<T>> m_203300_(int id) {
        return Optional.ofNullable(m_7942_(id)).map(this::referenceFor);
    }

    /** wrapAsHolder: the registered holder, or a direct one for an unregistered value. */
    default Holder<T> m_263177_(T value) {
        return m_7981_(value) != null ? referenceFor(value) : Holder.m_205709_(value);
    }

    /** register */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation name, T value) {
        ((MappedRegistry<V>) registry).put(name, value);
        return value;
    }
}
