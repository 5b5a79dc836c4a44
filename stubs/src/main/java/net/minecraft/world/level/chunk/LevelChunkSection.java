// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunkSection (not the real class).
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 view of a chunk's blocks in the level. */
public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int sectionY;

    public LevelChunkSection(LevelChunk chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public BlockState m_62982_(int x, int y, int z) {
        return this.chunk.m_8055_(new BlockPos(this.chunk.m_7697_().m_45604_() + (x & 15), (this.sectionY << 4) + (y & 15),
                this.chunk.m_7697_().m_45605_() + (z & 15)));
    }

    /**
     * Scans all 4096 blocks, so the answer is exact; Minecraft tests the palette, which may say
     * true for a state no block holds.
     */
    public boolean m_63002_(Predicate<BlockState> test) {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (test.test(this.m_62982_(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean m_188008_() {
        return !this.m_63002_(state -> !state.m_60795_());
    }
}
