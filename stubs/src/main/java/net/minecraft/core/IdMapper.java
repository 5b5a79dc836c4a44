// Stand-in for Minecraft 1.20.1's net.minecraft.core.IdMapper (not the real class).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements Iterable<T> {
    private final Map<T, Integer> tToId = new IdentityHashMap<>();
    private final List<T> idToT = new ArrayList<>();

    public synchronized int m_122667_(T value) {
        Integer existing = this.tToId.get(value);
        if (existing != null) {
            return existing;
        }
        int id = this.idToT.size();
        this.tToId.put(value, id);
        this.idToT.add(value);
        return id;
    }

    public int m_7447_(T value) {
        Integer id = this.tToId.get(value);
        return id == null ? -1 : id;
    }

    public T m_7942_(int id) {
        return id >= 0 && id < this.idToT.size() ? this.idToT.get(id) : null;
    }

    public int m_13562_() {
        return this.idToT.size();
    }

    @Override
    public Iterator<T> iterator() {
        return this.idToT.iterator();
    }
}
