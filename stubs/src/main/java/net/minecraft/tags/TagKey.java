// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey (not the real class).
package net.minecraft.tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    /** create: one shared key per registry and id. */
    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry.m_135782_() + "#" + location, k -> new TagKey<>(registry, location));
    }

    /** isFor */
    public boolean m_207645_(ResourceKey<? extends Registry<?>> otherRegistry) {
        return registry.equals(otherRegistry);
    }

    /** Whether the value registered under this id belongs to the tag (from the loaded tag data). */
    public boolean containsId(ResourceLocation id) {
        return TagLoader.idsOf(this).contains(id);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
