// Stand-in for Minecraft 1.20.1's net.minecraft.stats.ServerStatsCounter (not the real class).
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter extends StatsCounter {
    private final Set<Stat<?>> dirty = new HashSet<>();

    @Override
    public void m_6085_(Player player, Stat<?> stat, int value) {
        super.m_6085_(player, stat, value);
        dirty.add(stat);
    }

    /** The stats changed since the last call (then forgotten). */
    public Set<Stat<?>> takeDirty() {
        Set<Stat<?>> out = Set.copyOf(dirty);
        dirty.clear();
        return out;
    }
}
