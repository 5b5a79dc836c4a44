// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ServerLevelAccessor (not the real class).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();

    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos pos) {
        return this.m_6018_().m_204166_(pos);
    }

    default net.minecraft.world.Difficulty m_46791_() {
        return this.m_6018_().m_46791_();
    }

    default void m_47205_(Entity entity) {
        this.m_7967_(entity);
        // Only direct passengers are added here; Minecraft also adds passengers of passengers.
        for (Entity passenger : entity.m_20197_()) {
            this.m_7967_(passenger);
        }
    }
}
