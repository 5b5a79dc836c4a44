// Stand-in for Forge 47's net.minecraftforge.common.util.BlockSnapshot (not the real class).
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** The block state at a position at the moment it was taken, so a placement can be undone. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replaced;
    private final int flags;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_();
        this.replaced = state;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flag) {
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos), flag);
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getFlag() {
        return flags;
    }

    /** The state the snapshot captured. */
    public BlockState getReplacedBlock() {
        return replaced;
    }

    /** The state the level holds now. */
    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    public boolean restore() {
        return restore(false, true);
    }

    /** Puts the captured state back; neighbours are updated only when asked. Force is always honoured. */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        BlockState current = getCurrentBlock();
        if (current == replaced) {
            return true;
        }
        // No block entity data is captured or put back; Forge's snapshot also restores the saved
        // block entity.
        return level.m_7731_(pos, replaced, notifyNeighbors ? flags | 1 : flags & ~1);
    }
}
