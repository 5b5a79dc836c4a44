// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldGenLevel (not the real class).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();
}
