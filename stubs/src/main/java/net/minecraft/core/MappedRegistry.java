// Stand-in for Minecraft 1.20.1's net.minecraft.core.MappedRegistry (not the real class).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry as a real map: name to value, value to name, and ids in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> references = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * This stub never freezes, so put works at any time, while the game's registry throws when
     * something registers after it is frozen.
     */
    public synchronized T put(ResourceLocation name, T value) {
        if (byName.containsKey(name)) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + key.m_135782_());
        }
        byName.put(name, value);
        byValue.put(value, name);
        byId.add(value);
        return value;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public T m_7745_(ResourceLocation name) {
        return name == null ? null : byName.get(name);
    }

    @Override
    public boolean m_7804_(ResourceLocation name) {
        return byName.containsKey(name);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return byName.keySet();
    }

    /** getId */
    public int m_7447_(T value) {
        return byId.indexOf(value);
    }

    /** byId */
    public T m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override
    public synchronized Holder.Reference<T> referenceFor(T value) {
        ResourceLocation name = byValue.get(value);
        if (name == null) {
            throw new IllegalStateException("Value not registered in " + key.m_135782_() + ": " + value);
        }
        return references.computeIfAbsent(value, v -> new Holder.Reference<>(ResourceKey.m_135785_(key, name), v));
    }

    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId).iterator();
    }
}
