// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.WorldData (not the real class).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    ServerLevelData m_5996_();

    boolean m_7513_();

    WorldOptions m_246337_();
}
