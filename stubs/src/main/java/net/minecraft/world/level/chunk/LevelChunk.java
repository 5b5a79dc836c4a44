// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk (not the real class).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** The bookkeeping of one 16x16 column of a Level; the blocks themselves live in the level. */
public class LevelChunk extends ChunkAccess {
    final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level m_62953_() {
        return this.level;
    }

    /**
     * Nothing here fills this map, since block entities are kept by the level; in Minecraft the
     * chunk's own map holds them.
     */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return this.blockEntities;
    }

    public Map<BlockPos, BlockEntity> blockEntityMap() {
        return this.blockEntities;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return this.level.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return this.level.m_7702_(pos);
    }

    public BlockEntity m_5685_(BlockPos pos, LevelChunk.EntityCreationType type) {
        BlockEntity blockEntity = this.level.m_7702_(pos);
        if (blockEntity == null && type == LevelChunk.EntityCreationType.IMMEDIATE) {
            BlockState state = this.level.m_8055_(pos);
            if (state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
                blockEntity = entityBlock.m_142194_(pos, state);
                if (blockEntity != null) {
                    this.level.m_151523_(blockEntity);
                }
            }
        }
        return blockEntity;
    }

    /**
     * Always gives the prior state, even when it is unchanged, where Minecraft gives null.
     */
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = this.level.m_8055_(pos);
        this.level.m_7731_(pos, state, 3 | (moving ? 64 : 0));
        return old;
    }

    @Override
    public int m_141937_() {
        return this.level.m_141937_();
    }

    @Override
    public int m_141928_() {
        return this.level.m_141928_();
    }

    @Override
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return this.level.m_6924_(type, this.f_187604_.m_45604_() + (x & 15), this.f_187604_.m_45605_() + (z & 15)) - 1;
    }

    /**
     * Builds fresh section views on every call instead of returning stored sections.
     */
    public LevelChunkSection[] m_7103_() {
        int count = this.level.m_141928_() >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[count];
        int minSection = this.level.m_141937_() >> 4;
        for (int i = 0; i < count; i++) {
            sections[i] = new LevelChunkSection(this, minSection + i);
        }
        return sections;
    }

    /**
     * Fixed at FULL here; Minecraft reports the chunk's actual status.
     */
    public FullChunkStatus m_287138_() {
        return FullChunkStatus.FULL;
    }

    public void markUnsaved() {
        this.unsaved = true;
    }

    @Override
    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    @Override
    public boolean m_6344_() {
        return this.unsaved;
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
