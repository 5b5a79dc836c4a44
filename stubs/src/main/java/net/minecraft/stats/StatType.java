// Stand-in for Minecraft 1.20.1's net.minecraft.stats.StatType (not the real class).
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new ConcurrentHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    /** contains */
    public boolean m_12897_(T value) {
        return map.containsKey(value);
    }

    /** get: one shared stat per value. */
    public Stat<T> m_12902_(T value) {
        return map.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    /** The stat type's name (the id it is registered under in vanilla). */
    public String name() {
        return name;
    }
}
