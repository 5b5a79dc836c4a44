// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelHeightAccessor (not the real class).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /**
     * Fixed in this stub; Minecraft takes heights from each dimension.
     */
    default int m_141928_() {
        return 384;
    }

    default int m_141937_() {
        return -64;
    }

    default int m_151558_() {
        return this.m_141937_() + this.m_141928_();
    }
}
