// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ticks.LevelTickAccess (not the real class).
package net.minecraft.world.level.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> {
    void m_183393_(BlockPos pos, T type, int delay);

    boolean m_183582_(BlockPos pos, T type);
}
