/*
 * Places a batch of block states and spawns one anchor entity that records, for each position,
 * which block it placed and which block it replaced. When a game-time deadline passes, it puts the
 * replaced blocks back. place sets the anchor's position to the centroid of the blocks it actually
 * placed and sets the deadline. The server tick calls cleanupNow once game time reaches that
 * deadline. Restoration only touches positions that still hold the placed block, and the tracked
 * map and deadline go into the entity's saved data, so restoration survives a reload.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.TerrainTransforms;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Anchor that restores temporarily placed blocks once its lifetime expires; the tracked blocks are saved with it. */
public final class TemporaryTerrainEntity extends Entity {
    /**
     * Insertion order is kept, so cleanup and saving both walk positions in placement order.
     */
    private final Map<BlockPos, TrackedBlock> trackedBlocks = new LinkedHashMap<>();
    /**
     * An absolute game time rather than a countdown, so the saved value stays correct after a
     * reload.
     */
    private long expireGameTime;

    public TemporaryTerrainEntity(EntityType<? extends TemporaryTerrainEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * Fills only positions where canReplace holds.
     */
    public static TemporaryTerrainEntity place(
            ServerLevel level, Map<BlockPos, BlockState> placements, int lifetimeTicks) {
        return place(level, placements, lifetimeTicks, false);
    }

    /**
     * Skips the canReplace check but leaves positions with block entities alone.
     */
    public static TemporaryTerrainEntity replaceAndRestore(
            ServerLevel level, Map<BlockPos, BlockState> placements, int lifetimeTicks) {
        return place(level, placements, lifetimeTicks, true);
    }

    /**
     * Returns null, and spawns no anchor, when placements is null or empty or when no block was
     * actually placed.
     */
    private static TemporaryTerrainEntity place(
            ServerLevel level, Map<BlockPos, BlockState> placements,
            int lifetimeTicks, boolean replaceExisting) {
        if (placements == null || placements.isEmpty()) return null;
        TemporaryTerrainEntity anchor =
                ModEntities.TEMPORARY_TERRAIN.get().m_20615_(level);
        if (anchor == null) return null;
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        int count = 0;
        BlockBreakingSettings.Source source =
                BlockBreakingSettings.source(BlockBreakingSettings.Category.TECHNIQUES, null);
        for (Map.Entry<BlockPos, BlockState> entry : placements.entrySet()) {
            // Stored as an immutable copy so that mutable positions in the input cannot change the
            // map keys.
            BlockPos pos = entry.getKey().m_7949_();
            BlockState expected = entry.getValue();
            BlockState original = level.m_8055_(pos);
            // Skips entries with no target state, and in replace mode skips positions that hold a
            // block entity.
            if (expected == null || (replaceExisting && original.m_155947_())) continue;
            if (!replaceExisting && !canReplace(level, pos)) continue;
            // Skips positions that already hold the target block, so cleanup will not later remove
            // a block that was there before.
            if (original.m_60713_(expected.m_60734_())) continue;
            // The ternary covers the whole && condition: a non-air original with a living actor
            // goes through TerrainTransforms.replace, and any other case sets the state directly
            // with flag 3.
            boolean placed = !original.m_60795_()
                    && source.actor() instanceof LivingEntity actor
                    ? TerrainTransforms.replace(level, pos, expected, actor, source.category())
                    : level.m_7731_(pos, expected, 3);
            if (!placed) continue;
            // Only block types are stored, so cleanup restores the original block's default state,
            // not its exact former state.
            anchor.trackedBlocks.put(pos, new TrackedBlock(
                    expected.m_60734_(), original.m_60734_()));
            // Block centres are summed to form the centroid; blocks at (0,64,0) and (2,64,0) put
            // the anchor at (1.5,64.5,0.5).
            x += pos.m_123341_() + 0.5D;
            y += pos.m_123342_() + 0.5D;
            z += pos.m_123343_() + 0.5D;
            count++;
        }
        if (count == 0) return null;
        anchor.m_6034_(x / count, y / count, z / count);
        // The lifetime is clamped to at least 1 tick after the current game time.
        anchor.expireGameTime = level.m_46467_() + Math.max(1, lifetimeTicks);
        level.m_7967_(anchor);
        return anchor;
    }

    /**
     * True for air or a replaceable state.
     */
    public static boolean canReplace(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_247087_();
    }

    @Override public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        this.f_19794_ = true;
        // Clients never restore blocks; on the server, cleanup starts once game time reaches the
        // deadline.
        if (!m_9236_().f_46443_ && m_9236_().m_46467_() >= expireGameTime) cleanupNow();
    }

    /**
     * Public, so callers can end the effect early. Positions in unloaded chunks are skipped and
     * then forgotten when the map is cleared.
     */
    public void cleanupNow() {
        if (m_9236_() instanceof ServerLevel level) {
            for (Map.Entry<BlockPos, TrackedBlock> entry : trackedBlocks.entrySet()) {
                BlockPos pos = entry.getKey();
                TrackedBlock tracked = entry.getValue();
                if (level.m_46805_(pos) && level.m_8055_(pos).m_60713_(tracked.expected())) {
                    // An air original is restored by removing the block; any other original is set
                    // back in its default state with flag 3.
                    if (tracked.original().m_49966_().m_60795_()) {
                        level.m_7471_(pos, false);
                    } else {
                        level.m_7731_(pos, tracked.original().m_49966_(), 3);
                    }
                }
            }
        }
        // Clearing the map before removing the entity makes a repeated call touch no blocks.
        trackedBlocks.clear();
        m_146870_();
    }

    @Override protected void m_8097_() { }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6087_() { return false; }

    /**
     * List type 10 reads compound entries. A missing OriginalBlock becomes air, so cleanup would
     * simply remove that placed block.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        expireGameTime = tag.m_128454_("ExpireGameTime");
        trackedBlocks.clear();
        ListTag list = tag.m_128437_("Blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag data = list.m_128728_(i);
            Block expected = BuiltInRegistries.f_256975_.m_7745_(
                    new ResourceLocation(data.m_128461_("Block")));
            Block original = data.m_128425_("OriginalBlock", 8)
                    ? BuiltInRegistries.f_256975_.m_7745_(
                            new ResourceLocation(data.m_128461_("OriginalBlock")))
                    : Blocks.f_50016_;
            if (expected != null) {
                trackedBlocks.put(
                        BlockPos.m_122022_(data.m_128454_("Pos")),
                        new TrackedBlock(expected, original));
            }
        }
    }

    /**
     * Each entry stores its position as a packed long together with the registry IDs of both
     * blocks, which the load method reads back.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128356_("ExpireGameTime", expireGameTime);
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, TrackedBlock> entry : trackedBlocks.entrySet()) {
            CompoundTag data = new CompoundTag();
            data.m_128356_("Pos", entry.getKey().m_121878_());
            data.m_128359_("Block",
                    BuiltInRegistries.f_256975_.m_7981_(entry.getValue().expected()).toString());
            data.m_128359_("OriginalBlock",
                    BuiltInRegistries.f_256975_.m_7981_(entry.getValue().original()).toString());
            blocks.add(data);
        }
        tag.m_128365_("Blocks", blocks);
    }

    /**
     * Stores only block types, not full states, for the block that was placed and the block it
     * replaced.
     */
    private record TrackedBlock(Block expected, Block original) {}
}
