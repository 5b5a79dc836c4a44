/*
 * Tracks each placed special flame's lifetime and makes sure that loaded chunks containing
 * animated flames carry their block entities. serverTick fixes an ignition tick once, then
 * recomputes the deadline every tick from whether a DingBlock sits above, so a flame lasts 600
 * ticks alone or 3,600 ticks under a ding. Each chunk load queues the chunk's position for its
 * level in MIGRATIONS. At the END phase of each level tick, the server thread drains at most two
 * of those positions, creates missing block entities in fully loaded chunks and resends repaired
 * chunks to their viewers. Chunks that are not ready yet are retried later.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.DingBlock;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.QiFireBlock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Durable lifetime and chunk migration state for one special flame. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpiritFlameBlockEntity extends BlockEntity {
    public static final int LIFETIME_TICKS = 600;
    public static final int FORGE_LIFETIME_TICKS = 3_600;
    /**
     * Caps how many queued chunks one level tick scans, which spreads the whole-chunk scans over
     * several ticks.
     */
    private static final int MIGRATION_CHUNKS_PER_TICK = 2;
    /**
     * A queued chunk is dropped once its retry count reaches this value, so it is tried at most 41
     * times.
     */
    private static final int MIGRATION_RETRIES = 40;
    /**
     * Maps each level to chunk-position longs and their retry counts, and insertion order makes
     * each queue first-in first-out. The map is only read and written inside synchronized
     * (MIGRATIONS).
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, Integer>> MIGRATIONS = new HashMap<>();
    /**
     * The absolute game time at which the flame ends, or -1 until the first tick computes it.
     */
    private long expiresAt = -1L;
    /**
     * The game time the lifetime counts from; Long.MIN_VALUE means it is not fixed yet.
     */
    private long ignitedAt = Long.MIN_VALUE;

    public SpiritFlameBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPIRIT_FLAME.get(), pos, state);
    }

    public FlameKind kind() {
        // Falls back to MORTAL whenever the current state's block is not a SpiritFlameBlock.
        return m_58900_().m_60734_() instanceof SpiritFlameBlock flame
                ? flame.kind()
                : FlameKind.MORTAL;
    }

    public boolean isQiFire() {
        return m_58900_().m_60734_() instanceof QiFireBlock;
    }

    /**
     * Matches the flame states that the chunk scan looks for: spirit flames and QiFireBlock
     * states.
     */
    private static boolean hasAnimatedFlame(BlockState state) {
        return state.m_60734_() instanceof SpiritFlameBlock
                || state.m_60734_() instanceof QiFireBlock;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            SpiritFlameBlockEntity flame) {
        // A tick does nothing for a stale or detached entity. The entity must not be removed, must
        // be in this level at this position, and must still be the one the level holds there.
        if (level.f_46443_
                || flame.m_58901_()
                || flame.m_58904_() != level
                || !flame.m_58899_().equals(pos)
                || level.m_7702_(pos) != flame) {
            return;
        }
        BlockState current = level.m_8055_(pos);
        // Only spirit flame blocks age here, and only while the block at pos is still the same
        // block as the one in the entity's cached state.
        if (!(current.m_60734_() instanceof SpiritFlameBlock)
                || current.m_60734_() != flame.m_58900_().m_60734_()) {
            return;
        }
        long now = level.m_46467_();
        // Fixed once. A flame loaded with ExpiresAt but no IgnitedAt back-derives its start as if
        // it had the ding lifetime. For example, ExpiresAt 5000 gives ignitedAt 1400, so the flame
        // still ends at 5000 under a ding, or at 2000 without one.
        if (flame.ignitedAt == Long.MIN_VALUE) {
            flame.ignitedAt = flame.expiresAt >= 0L
                    ? flame.expiresAt - FORGE_LIFETIME_TICKS
                    : now;
            flame.m_6596_();
        }
        // Recomputed every tick, so placing or removing the ding changes the deadline. With
        // ignitedAt 1000 the flame ends at 4600 under a ding and at 1600 without one, so removing
        // the ding at tick 2000 ends the flame on that tick.
        int duration = level.m_8055_(pos.m_7494_()).m_60734_() instanceof DingBlock
                ? FORGE_LIFETIME_TICKS
                : LIFETIME_TICKS;
        // Saturates at Long.MAX_VALUE instead of overflowing when ignitedAt is close to it.
        long deadline = flame.ignitedAt > Long.MAX_VALUE - duration
                ? Long.MAX_VALUE : flame.ignitedAt + duration;
        // The entity is marked with m_6596_ only when the deadline actually moves.
        if (flame.expiresAt != deadline) {
            flame.expiresAt = deadline;
            flame.m_6596_();
        }
        // Once the world time reaches the deadline, the flame's position is passed to m_7471_ with
        // false.
        if (now >= flame.expiresAt) {
            level.m_7471_(pos, false);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Values that are still unset are not written, so a reload leaves them at their sentinel
        // values.
        if (expiresAt >= 0L) tag.m_128356_("ExpiresAt", expiresAt);
        if (ignitedAt != Long.MIN_VALUE) tag.m_128356_("IgnitedAt", ignitedAt);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // 4 is the NBT long tag type
        expiresAt = tag.m_128425_("ExpiresAt", 4)
                ? Math.max(-1L, tag.m_128454_("ExpiresAt")) : -1L;
        // The floors keep loaded values within reach of the tick's arithmetic. A stored ignitedAt
        // of Long.MIN_VALUE loads as -3600, which counts as set rather than as the unset sentinel.
        ignitedAt = tag.m_128425_("IgnitedAt", 4)
                ? Math.max(-FORGE_LIFETIME_TICKS, tag.m_128454_("IgnitedAt"))
                : Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        // When the load event arrives off the server thread, this work is deferred to the server.
        // It skips levels that are no longer registered under their dimension key and chunks with
        // no flame states.
        Runnable enqueue = () -> {
            if (level.m_7654_().m_129880_(level.m_46472_()) != level
                    || !containsAnimatedFlames(chunk)) return;
            synchronized (MIGRATIONS) {
                // putIfAbsent keeps the existing retry count when a chunk loads again before it
                // has been processed.
                MIGRATIONS.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
                        .putIfAbsent(chunk.m_7697_().m_45588_(), 0);
            }
        };
        if (level.m_7654_().m_18695_()) enqueue.run();
        else level.m_7654_().execute(enqueue);
    }

    private static boolean containsAnimatedFlames(LevelChunk chunk) {
        // Sections for which m_188008_ holds are skipped; each remaining section is asked through
        // m_63002_ whether any of its states matches hasAnimatedFlame.
        for (LevelChunkSection section : chunk.m_7103_()) {
            if (!section.m_188008_()
                    && section.m_63002_(SpiritFlameBlockEntity::hasAnimatedFlame)) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Work happens once per level tick, in the END phase, and only on the server thread.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || !level.m_7654_().m_18695_()) return;
        LinkedHashMap<Long, Integer> work = new LinkedHashMap<>();
        synchronized (MIGRATIONS) {
            LinkedHashMap<Long, Integer> pending = MIGRATIONS.get(level);
            if (pending == null) return;
            // Entries are moved from the head of the queue into a local map and removed from the
            // queue, so the lock is released before any chunk work starts.
            for (Iterator<Map.Entry<Long, Integer>> iterator = pending.entrySet().iterator();
                    iterator.hasNext() && work.size() < MIGRATION_CHUNKS_PER_TICK;) {
                Map.Entry<Long, Integer> entry = iterator.next();
                work.put(entry.getKey(), entry.getValue());
                iterator.remove();
            }
            // An emptied queue is removed so that idle levels do not stay in the map.
            if (pending.isEmpty()) MIGRATIONS.remove(level);
        }
        for (Map.Entry<Long, Integer> entry : work.entrySet()) {
            ChunkPos position = new ChunkPos(entry.getKey());
            LevelChunk chunk = level.m_7726_().m_7131_(position.f_45578_, position.f_45579_);
            // A chunk is finished when it is loaded and migrateLoadedChunk accepts it. Otherwise
            // it returns to the tail with its count plus one, until the count reaches
            // MIGRATION_RETRIES. putIfAbsent lets a newer load entry with count 0 take precedence
            // over the retry.
            if ((chunk != null && migrateLoadedChunk(level, chunk))
                    || entry.getValue() >= MIGRATION_RETRIES) continue;
            synchronized (MIGRATIONS) {
                MIGRATIONS.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
                        .putIfAbsent(entry.getKey(), entry.getValue() + 1);
            }
        }
    }

    /**
     * Returns false, so the caller retries, unless this is the server thread, the level is still
     * the registered one, the chunk is the instance currently held at its position and its status
     * passes m_287205_ for FULL. Returns true after any scan, even one that repaired nothing.
     */
    public static boolean migrateLoadedChunk(ServerLevel level, LevelChunk chunk) {
        ChunkPos position = chunk.m_7697_();
        if (!level.m_7654_().m_18695_()
                || level.m_7654_().m_129880_(level.m_46472_()) != level
                || level.m_7726_().m_7131_(position.f_45578_, position.f_45579_) != chunk
                || !chunk.m_287138_().m_287205_(FullChunkStatus.FULL)) {
            return false;
        }
        LevelChunkSection[] sections = chunk.m_7103_();
        boolean repaired = false;
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            if (section.m_188008_()
                    || !section.m_63002_(SpiritFlameBlockEntity::hasAnimatedFlame)) continue;
            // Converts the section index to a block Y: m_151568_ gives the section coordinate, and
            // shifting left by 4 multiplies it by 16, so -4 gives baseY -64.
            int baseY = chunk.m_151568_(sectionIndex) << 4;
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++) {
                        if (!hasAnimatedFlame(section.m_62982_(x, y, z))) continue;
                        BlockPos pos = new BlockPos(
                                position.m_45604_() + x, baseY + y, position.m_45605_() + z);
                        // Positions that already have a block entity are left untouched.
                        if (chunk.m_7702_(pos) != null) continue;
                        // The entity is created immediately. Only a SpiritFlameBlockEntity result
                        // counts as a repair, and the chunk is then flagged through m_8092_(true).
                        if (chunk.m_5685_(pos,
                                LevelChunk.EntityCreationType.IMMEDIATE)
                                instanceof SpiritFlameBlockEntity) {
                            repaired = true;
                            chunk.m_8092_(true);
                        }
                    }
        }
        // Players tracking the chunk receive the whole chunk again, since the flame is drawn by
        // its block entity. Viewers in a different level are skipped.
        if (repaired) {
            List<ServerPlayer> viewers =
                    level.m_7726_().f_8325_.m_183262_(position, false);
            if (!viewers.isEmpty()) {
                ClientboundLevelChunkWithLightPacket packet =
                        new ClientboundLevelChunkWithLightPacket(
                                chunk, level.m_7726_().m_7827_(), null, null);
                for (ServerPlayer viewer : viewers) {
                    if (viewer.m_284548_() == level) viewer.f_8906_.m_9829_(packet);
                }
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void onLevelUnloaded(LevelEvent.Unload event) {
        // Drops the pending migrations of an unloaded server level, so the map no longer refers to
        // it.
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (MIGRATIONS) {
                MIGRATIONS.remove(level);
            }
        }
    }
}
