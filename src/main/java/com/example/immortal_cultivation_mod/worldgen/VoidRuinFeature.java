/*
 * Builds a ruined circular altar platform on ground whose surface block rests on VOID_STONE, then
 * records its center so later placements keep their distance. Each placement runs under one shared
 * lock: it scans down for a surface and snaps it to a 4-block grid. It rejects the spot if a
 * remembered ruin or a CORE block lies within 500 blocks. Only then does it lay the platform, a
 * fixed 7x7 dais with CORE at its center, six of twelve magic circles one layer up, and broken
 * pillars. The remembered centers live in a static map keyed by world seed, so every instance and
 * thread shares them.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Places void altar ruins on void stone surfaces. */
public final class VoidRuinFeature extends Feature<NoneFeatureConfiguration> {
    /** Serializes placement so the per-seed ruin registry is checked and updated together. */
    private static final Object PLACEMENT_LOCK = new Object();
    /** Ruin centers already placed, keyed by world seed. */
    private static final Map<Long, List<BlockPos>> PLACED_RUINS_BY_SEED = new HashMap<>();
    /**
     * Column step for hasNearbyRuin; it matches the 4-block grid that findAlignedSurface snaps
     * centers to, so probes land on the columns where a CORE can sit.
     */
    private static final int RUIN_SEARCH_GRID = 4;
    /**
     * Horizontal radius in blocks; both spacing checks compare it squared (250000) against squared
     * x/z distance.
     */
    private static final int MIN_RUIN_SPACING = 500;
    private static final BlockState FOUNDATION = Blocks.f_50735_.m_49966_();
    private static final BlockState RUNE = Blocks.f_50723_.m_49966_();
    /**
     * CORE is set only at the dais center, so finding its block is how hasNearbyRuin detects an
     * existing ruin.
     */
    private static final BlockState CORE = Blocks.f_152490_.m_49966_();
    /**
     * Twelve offsets within -2..2 around the center block: ATTACK at (±1,±2), DEFENSE at (±2,±1)
     * and REGENERATION on the inner cells; they are rotated before use.
     */
    private static final FormationCell[] TELEPORT_PATTERN = new FormationCell[] {
            new FormationCell(-1, -2, CircleType.ATTACK), new FormationCell(1, -2, CircleType.ATTACK),
            new FormationCell(-2, -1, CircleType.DEFENSE), new FormationCell(0, -1, CircleType.REGENERATION),
            new FormationCell(2, -1, CircleType.DEFENSE), new FormationCell(-1, 0, CircleType.REGENERATION),
            new FormationCell(1, 0, CircleType.REGENERATION), new FormationCell(-2, 1, CircleType.DEFENSE),
            new FormationCell(0, 1, CircleType.REGENERATION), new FormationCell(2, 1, CircleType.DEFENSE),
            new FormationCell(-1, 2, CircleType.ATTACK), new FormationCell(1, 2, CircleType.ATTACK)
    };

    public VoidRuinFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /**
     * The lock makes the spacing checks and rememberRuin one step, so two concurrent placements
     * cannot both pass the check and build overlapping ruins.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        boolean placeLocked;
        synchronized (PLACEMENT_LOCK) {
            placeLocked = placeLocked(context);
        }
        return placeLocked;
    }

    /**
     * Order matters: the dais overwrites the platform's middle, the circles go one block above it,
     * and the ruin is remembered last, so a rejected or empty placement is never recorded.
     */
    private boolean placeLocked(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        BlockPos initialSurface = findSurface(level, context.m_159777_());
        BlockPos surface = initialSurface == null ? null : findAlignedSurface(level, initialSurface);
        if (surface == null) {
            return false;
        }
        if (!level.m_8055_(surface.m_7495_()).m_60713_(ModBlocks.VOID_STONE.get())) {
            return false;
        }
        long worldSeed = level.m_7328_();
        // The cheap in-memory list is checked first; the world scan also catches CORE blocks that
        // the list does not hold.
        if (hasRememberedRuin(worldSeed, surface) || hasNearbyRuin(level, surface)) {
            return false;
        }

        int radius = 9 + random.m_188503_(4);
        int rotation = random.m_188503_(4);
        // placePlatform returns false only when it set no block at all, so nothing has been
        // written yet when this bails out.
        if (!placePlatform(level, surface, radius, rotation, random)) return false;
        prepareFormationDais(level, surface);
        placeHalfBuiltTeleportPattern(level, surface.m_7494_(), rotation, random);
        placeBrokenPillars(level, surface, radius, rotation, random);
        rememberRuin(worldSeed, surface);
        return true;
    }

    private static boolean hasRememberedRuin(long worldSeed, BlockPos center) {
        List<BlockPos> ruins = PLACED_RUINS_BY_SEED.get(worldSeed);
        if (ruins == null) {
            return false;
        }
        // Long math keeps squares from overflowing. Ruin (0,0) vs center (300,400):
        // 90000+160000=250000 <= 250000, so exactly 500 blocks still counts as too close.
        long radiusSquared = (long) MIN_RUIN_SPACING * MIN_RUIN_SPACING;
        for (BlockPos ruin : ruins) {
            long dx = (long) ruin.m_123341_() - center.m_123341_();
            long dz = (long) ruin.m_123343_() - center.m_123343_();
            if (dx * dx + dz * dz <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    private static void rememberRuin(long worldSeed, BlockPos center) {
        PLACED_RUINS_BY_SEED.computeIfAbsent(worldSeed, ignored -> new ArrayList<>()).add(center.m_7949_());
    }

    /**
     * Walks the square around center, keeping the disc with distance² <= r²+r. For r=10 the limit
     * is 110: (10,3)=109 is kept, (10,4)=116 is skipped.
     */
    private static boolean placePlatform(WorldGenLevel level, BlockPos center, int radius,
                                         int rotation, RandomSource random) {
        boolean placed = false;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int distance = x * x + z * z;
                if (distance > radius * radius + radius) { continue; }
                int coreRadius = Math.max(4, radius - 4);
                // With r=10, boundary is distance² 80..110 and the inner ring (coreRadius 6) is
                // 26..46; spokes are the axes and both diagonals.
                boolean boundary = Math.abs(distance - radius * radius) <= radius * 2;
                boolean innerRing = Math.abs(distance - coreRadius * coreRadius) <= radius;
                boolean spoke = x == 0 || z == 0 || Math.abs(x) == Math.abs(z);
                // interior draws a random number only when distance² < (r-1)², but missing always
                // draws one, so reordering these tests changes every layout for a given seed.
                boolean interior = distance < (radius - 1) * (radius - 1) && random.m_188501_() < 0.58F;
                boolean missing = random.m_188501_() < (boundary ? 0.19F : 0.11F);
                if ((!boundary && !innerRing && !spoke && !interior) || missing) { continue; }
                BlockPos pos = center.m_7918_(x, 0, z);
                // Cells failing the m_247087_ check keep their block and do not count toward the
                // result.
                if (!level.m_8055_(pos).m_247087_()) { continue; }
                // Runes fall where (|x|+|z|+rotation) is divisible by 3, so rotation shifts which
                // spoke and ring cells show runes.
                BlockState state = spoke || innerRing
                        ? ((Math.abs(x) + Math.abs(z) + rotation) % 3 == 0 ? RUNE : FOUNDATION)
                        : FOUNDATION;
                level.m_7731_(pos, state, 2);
                SolidFoundationProcessor.fillBelow(level, pos, state, null);
                placed = true;
            }
        }
        return placed;
    }

    /** 在中心阵周围预留完整、平整且等高的 7x7 台基，避免随机地块残缺脱落。 */
    private static void prepareFormationDais(WorldGenLevel level, BlockPos center) {
        // Unlike the platform, every dais cell is written unconditionally: the border ring and the
        // center cross get RUNE, the rest FOUNDATION.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                int ring = Math.max(Math.abs(x), Math.abs(z));
                BlockState state = ring == 3 || x == 0 || z == 0 ? RUNE : FOUNDATION;
                BlockPos floor = center.m_7918_(x, 0, z);
                level.m_7731_(floor, state, 2);
                SolidFoundationProcessor.fillBelow(level, floor, state, null);
            }
        }
        // Written last so CORE replaces the RUNE the cross put at (0,0).
        level.m_7731_(center, CORE, 2);
    }

    /** 12 个子母阵位置中只放置 6 个，残缺方向每次生成随机。 */
    private static void placeHalfBuiltTeleportPattern(WorldGenLevel level, BlockPos center,
                                                      int rotation, RandomSource random) {
        // center here is one block above the CORE, so the center block sits directly on it.
        level.m_7731_(center,
                com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CENTER_BLOCK.get().m_49966_(),
                2);
        int[] order = new int[TELEPORT_PATTERN.length];
        for (int i = 0; i < order.length; i++) { order[i] = i; }
        // Fisher–Yates shuffle: each index i swaps with a j in 0..i, giving a random order of all
        // twelve cells.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            int temp = order[i];
            order[i] = order[j];
            order[j] = temp;
        }
        // 12 个子母阵中随机关闭 6 个。
        for (int i = 0; i < TELEPORT_PATTERN.length / 2; i++) {
            // Taking the first six shuffled indices picks six distinct cells, never a duplicate.
            FormationCell cell = TELEPORT_PATTERN[order[i]];
            BlockPos offset = rotate(cell.x(), cell.z(), rotation);
            BlockState circle = com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CIRCLE_BLOCK
                    .get().m_49966_()
                    .m_61124_(MagicCircleBlock.CIRCLE_TYPE, cell.type());
            level.m_7731_(center.m_121955_(offset), circle, 2);
        }
    }

    /**
     * Turns an offset by rotation quarter turns; &3 maps any int, negatives included, to 0..3.
     * Example: (1,-2) with rotation 1 becomes (2,0,1).
     */
    private static BlockPos rotate(int x, int z, int rotation) {
        return switch (rotation & 3) {
            case 1 -> new BlockPos(-z, 0, x);
            case 2 -> new BlockPos(-x, 0, -z);
            case 3 -> new BlockPos(z, 0, -x);
            default -> new BlockPos(x, 0, z);
        };
    }

    /**
     * Starts at the origin's y but never below 120 and never above m_151558_() minus 2, then walks
     * down to m_141937_()+1. It returns the block above the first state failing m_60795_, or null
     * if every cell passes.
     */
    private static BlockPos findSurface(WorldGenLevel level, BlockPos origin) {
        int start = Math.min(level.m_151558_() - 2, Math.max(origin.m_123342_(), 120));
        int min = level.m_141937_() + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                origin.m_123341_(), start, origin.m_123343_());
        for (int y = start; y >= min; y--) {
            cursor.m_142448_(y);
            if (!level.m_8055_(cursor).m_60795_()) { return cursor.m_7494_().m_7949_(); }
        }
        return null;
    }

    /**
     * Searches grid-aligned columns in growing rings around the given position
     * for a surface resting on void stone.
     */
    private static BlockPos findAlignedSurface(WorldGenLevel level, BlockPos near) {
        // Snaps to the nearest multiple of 4: x=5 gives floorDiv(7,4)*4=4, x=6 gives 8, x=-3 gives
        // floorDiv(-1,4)*4=-4.
        int startX = Math.floorDiv(near.m_123341_() + 2, 4) * 4;
        int startZ = Math.floorDiv(near.m_123343_() + 2, 4) * 4;
        for (int ring = 0; ring <= 3; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    if (ring > 0 && Math.abs(x) != ring && Math.abs(z) != ring) { continue; }
                    BlockPos surface = findSurface(level,
                            new BlockPos(startX + x * 4, near.m_123342_(), startZ + z * 4));
                    if (surface != null && level.m_8055_(surface.m_7495_()).m_60713_(ModBlocks.VOID_STONE.get())) {
                        return surface;
                    }
                }
            }
        }
        return null;
    }

    /** Prevents neighbouring platforms from spawning into each other. */
    private static boolean hasNearbyRuin(WorldGenLevel level, BlockPos center) {
        // minX/minZ are floored to the grid so probes hit multiples of 4. Over the 500-block disc
        // that is roughly 49,000 columns, all scanned while holding the lock.
        int minX = Math.floorDiv(center.m_123341_() - MIN_RUIN_SPACING, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        int minZ = Math.floorDiv(center.m_123343_() - MIN_RUIN_SPACING, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        int maxX = center.m_123341_() + MIN_RUIN_SPACING;
        int maxZ = center.m_123343_() + MIN_RUIN_SPACING;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x += RUIN_SEARCH_GRID) {
            for (int z = minZ; z <= maxZ; z += RUIN_SEARCH_GRID) {
                int distanceSq = (x - center.m_123341_()) * (x - center.m_123341_())
                        + (z - center.m_123343_()) * (z - center.m_123343_());
                if (distanceSq > MIN_RUIN_SPACING * MIN_RUIN_SPACING) { continue; }
                probe.m_122178_(x, center.m_123342_(), z);
                // Columns failing the m_46805_ check are skipped, so a CORE there goes unseen.
                if (!level.m_46805_(probe)) { continue; }
                int height = Math.min(level.m_151558_() - 1,
                        level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z));
                // Only the top nine blocks below the generation-time surface height are searched,
                // enough to reach a CORE under its center block.
                int bottom = Math.max(level.m_141937_(), height - 8);
                for (int y = height; y >= bottom; y--) {
                    probe.m_142448_(y);
                    if (level.m_8055_(probe).m_60713_(CORE.m_60734_())) { return true; }
                }
            }
        }
        return false;
    }

    private static void placeBrokenPillars(WorldGenLevel level, BlockPos center,
                                           int radius, int rotation, RandomSource random) {
        // Four diagonal anchors sit at max(5, r-2) and four axis anchors at the rim radius.
        int ruin = Math.max(5, radius - 2);
        int[][] anchors = new int[][] {
                {ruin, ruin}, {-ruin, ruin}, {-ruin, -ruin}, {ruin, -ruin},
                {0, radius}, {radius, 0}, {0, -radius}, {-radius, 0}
        };
        for (int i = 0; i < anchors.length; i++) {
            if (random.m_188501_() < 0.32F) { continue; }
            // All eight anchors are visited either way; rotation*2 only shifts which anchor each
            // random skip and height roll applies to.
            int[] anchor = anchors[(i + rotation * 2) & 7];
            int height = 4 + random.m_188503_(6);
            for (int y = 1; y <= height; y++) {
                BlockPos pos = center.m_7918_(anchor[0], y, anchor[1]);
                // A pillar stops at the first cell failing m_247087_, so a blocked pillar is left
                // without its RUNE cap.
                if (!level.m_8055_(pos).m_247087_()) { break; }
                level.m_7731_(pos, y == height ? RUNE : FOUNDATION, 2);
            }
        }
    }

    /**
     * One circle slot: x/z offset from the center block and the CircleType set on the placed
     * circle.
     */
    private record FormationCell(int x, int z, CircleType type) { }
}
