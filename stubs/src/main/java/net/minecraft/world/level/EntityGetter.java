// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.EntityGetter (not the real class).
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);

    List<? extends Player> m_6907_();

    default List<Entity> m_45933_(Entity except, AABB box) {
        return this.m_6249_(except, box, e -> true);
    }

    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return this.m_6443_(type, box, e -> true);
    }

    default Player m_45924_(double x, double y, double z, double distance, boolean creativeCounts) {
        // The creativeCounts flag is ignored here, so spectators and creative players can be
        // returned; Minecraft always leaves out spectators, and creative players too when the flag
        // is true.
        return this.m_45918_(x, y, z, distance, null);
    }

    default Player m_45918_(double x, double y, double z, double distance, Predicate<Entity> filter) {
        double best = -1.0D;
        Player found = null;
        for (Player player : this.m_6907_()) {
            if (filter != null && !filter.test(player)) {
                continue;
            }
            double d = player.m_20275_(x, y, z);
            if ((distance < 0.0D || d < distance * distance) && (best == -1.0D || d < best)) {
                best = d;
                found = player;
            }
        }
        return found;
    }

    default Player m_45930_(Entity entity, double distance) {
        return this.m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, false);
    }

    default Player m_46003_(UUID id) {
        for (Player player : this.m_6907_()) {
            if (id.equals(player.m_20148_())) {
                return player;
            }
        }
        return null;
    }

    default boolean m_45914_(double x, double y, double z, double distance) {
        for (Player player : this.m_6907_()) {
            if (player.m_20275_(x, y, z) < distance * distance) {
                return true;
            }
        }
        return false;
    }
}
