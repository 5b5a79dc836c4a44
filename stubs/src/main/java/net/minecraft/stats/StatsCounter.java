// Stand-in for Minecraft 1.20.1's net.minecraft.stats.StatsCounter (not the real class).
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new ConcurrentHashMap<>();

    /** increment */
    public void m_13023_(Player player, Stat<?> stat, int amount) {
        int value = (int) Math.min((long) m_13015_(stat) + amount, Integer.MAX_VALUE);
        m_6085_(player, stat, value);
    }

    /** setValue */
    public void m_6085_(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    /** getValue */
    public int m_13015_(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    /** getValue(type, value) */
    public <T> int m_13017_(StatType<T> type, T value) {
        return type.m_12897_(value) ? m_13015_(type.m_12902_(value)) : 0;
    }
}
