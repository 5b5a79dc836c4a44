// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos (not the real class).
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A 16x16x16 section's coordinates. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** blockToSectionCoord */
    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    /** bottomOf(chunk, sectionY) */
    public static SectionPos m_123196_(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.f_45578_, sectionY, chunk.f_45579_);
    }

    /** x */
    public int m_123170_() {
        return m_123341_();
    }

    /** y */
    public int m_123206_() {
        return m_123342_();
    }

    /** z */
    public int m_123222_() {
        return m_123343_();
    }
}
