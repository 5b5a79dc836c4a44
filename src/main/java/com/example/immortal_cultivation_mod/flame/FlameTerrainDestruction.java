/*
 * Removes terrain inside a flame shot's crater for the owning player, walking columns in an
 * outward spiral from the impact point. FlameCraterShape.reach, seeded from the shot's UUID, gives
 * each column's vertical extent, which is then capped by world limits and that column's surface
 * height. Blocks that qualify are gathered into batches of 128. Each batch is put into one shared
 * Explosion's affected list, a Forge detonate event is posted so listeners can prune it, and only
 * positions that survive and still hold the recorded state are erased through SpellDestruction
 * under the FLAME_VESSELS source.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** Erases flame-shot crater terrain in batches, posting an explosion detonate event for each batch. */
public final class FlameTerrainDestruction {

    /**
     * Caps how many positions go into one detonate event and one pass of erasure.
     */
    private static final int BATCH_SIZE = 128;

    private FlameTerrainDestruction() {
    }

    static void destroy(ServerLevel level, ServerPlayer owner, FlameShotEntity shot,
                        Vec3 center, float radius) {
        if (!BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.FLAME_VESSELS)) {
            return;
        }
        // The radius must be finite and within (0, 60], which bounds the scan to a square of at
        // most 121 by 121 columns.
        if (!Float.isFinite(radius) || radius <= 0F || radius > 60F
                || !owner.m_6084_() || owner.m_213877_() || owner.m_5833_()
                || owner.m_9236_() != level || !owner.m_150110_().f_35938_) {
            return;
        }

        // The explosion is not detonated here and only carries the affected list and damage source
        // for the events.
        Explosion explosion = new Explosion(level, shot,
                new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(DamageTypes.f_268684_), shot, owner),
                null, center.f_82479_, center.f_82480_, center.f_82481_,
                radius, false, Explosion.BlockInteraction.DESTROY);
        Columns columns = new Columns(radius);
        List<Candidate> batch = new ArrayList<>(BATCH_SIZE);
        BlockPos origin = BlockPos.m_274446_(center);
        // The seed comes from the shot's UUID, so the same shot always gives the same crater
        // shape.
        long seed = FlameCraterShape.seed(shot.m_20148_());
        while (columns.hasNext()) {
            BlockPos column = columns.next(origin);
            // A non-finite reach, an unloaded column or one outside the world border is skipped.
            double reach = FlameCraterShape.reach(center, column, radius, seed);
            if (!Double.isFinite(reach) || !level.m_46805_(column)
                    || !level.m_6857_().m_61937_(column)) {
                continue;
            }

            // E.g. centre y 64.5 and reach 3 give floor ceil(61.0) = 61 and top floor(67.0) = 67,
            // and top is then capped one below the surface height.
            int floor = Math.max(level.m_141937_(),
                    (int) Math.ceil(center.f_82480_ - reach - 0.5));
            int top = Math.min(level.m_151558_() - 1,
                    (int) Math.floor(center.f_82480_ + reach - 0.5));
            top = Math.min(top, level.m_6924_(Heightmap.Types.WORLD_SURFACE,
                    column.m_123341_(), column.m_123343_()) - 1);
            for (int y = top; y >= floor; y--) {
                BlockPos pos = new BlockPos(column.m_123341_(), y, column.m_123343_());
                BlockState state = level.m_8055_(pos);
                // Skips states for which m_60795_ or m_155947_ is true and those with a negative
                // m_60800_ value.
                if (state.m_60795_() || state.m_155947_() || state.m_60800_(level, pos) < 0F) {
                    continue;
                }
                batch.add(new Candidate(pos, state));
                // A full batch is flushed at once, and eraseBatch empties it for reuse.
                if (batch.size() == BATCH_SIZE) {
                    eraseBatch(level, owner, explosion, batch);
                }
            }
        }
        // Flushes the last partial batch, and an empty one returns immediately.
        eraseBatch(level, owner, explosion, batch);
    }

    private static void eraseBatch(ServerLevel level, ServerPlayer owner, Explosion explosion,
                                   List<Candidate> batch) {
        if (batch.isEmpty()) {
            return;
        }
        // The list is filled in place because listeners prune the explosion's own affected list,
        // and survivors are copied into a set for lookups.
        List<BlockPos> affected = explosion.m_46081_();
        affected.clear();
        batch.forEach(entry -> affected.add(entry.pos));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, new ArrayList<>()));
        HashSet<BlockPos> permitted = new HashSet<>(affected);
        for (Candidate candidate : batch) {
            // The state comparison skips any block that changed after it was collected, e.g. one
            // removed by an earlier erasure or by a listener.
            if (!permitted.contains(candidate.pos) || !level.m_46805_(candidate.pos)
                    || !level.m_7966_(owner, candidate.pos)
                    || level.m_8055_(candidate.pos) != candidate.expected) {
                continue;
            }
            BlockBreakingSettings.runWithSource(
                    BlockBreakingSettings.Category.FLAME_VESSELS,
                    owner,
                    () -> SpellDestruction.eraseImpactBlockNow(level, candidate.pos, owner));
        }
        // Both lists are cleared so that the next batch starts empty and the explosion keeps no
        // stale positions.
        affected.clear();
        batch.clear();
    }

    private record Candidate(BlockPos pos, BlockState expected) {
    }

    /** Walks the columns of the square bounds around the origin in an outward spiral. */
    static final class Columns {
        private final int count;
        private int visited;
        private int x;
        private int z;
        private int dx;
        private int dz = -1;

        Columns(double radius) {
            // E.g. radius 2.3 gives ceil 3, a width of 7 and 49 columns, and an odd-sided square
            // spiral covers exactly width squared cells.
            int width = (int) Math.ceil(radius) * 2 + 1;
            this.count = width * width;
        }

        boolean hasNext() {
            return visited < count;
        }

        BlockPos next(BlockPos origin) {
            BlockPos result = origin.m_7918_(x, 0, z);
            // The direction turns at each corner, starting at (0,0) with (0,-1) and turning to +x:
            // (0,0), (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1), (1,-1), (2,-1).
            if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
                int previous = dx;
                dx = -dz;
                dz = previous;
            }
            x += dx;
            z += dz;
            visited++;
            return result;
        }
    }

}
