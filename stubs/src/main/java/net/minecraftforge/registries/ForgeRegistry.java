// Stand-in for Forge 47's net.minecraftforge.registries.ForgeRegistry (not the real class).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** One registry, seen both as Minecraft's Registry and as Forge's IForgeRegistry. */
public class ForgeRegistry<V> extends MappedRegistry<V> implements IForgeRegistry<V> {
    public ForgeRegistry(ResourceKey<? extends Registry<V>> key) {
        super(key);
    }

    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    /** An old name that resolves to another entry when nothing is registered under it. */
    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    @Override
    public V m_7745_(ResourceLocation name) {
        V value = super.m_7745_(name);
        ResourceLocation target = name;
        for (int hops = 0; value == null && hops < 8 && (target = aliases.get(target)) != null; hops++) {
            value = super.m_7745_(target);
        }
        return value;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return m_123023_().m_135782_();
    }

    @Override
    public void register(ResourceLocation key, V value) {
        put(key, value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return m_7804_(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return m_7745_(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return m_6566_();
    }

    @Override
    public Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        forEach(out::add);
        return out;
    }
}
