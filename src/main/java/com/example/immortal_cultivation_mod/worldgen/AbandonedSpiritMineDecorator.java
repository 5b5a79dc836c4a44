/*
 * Scatters spirit ore into the walls along the long sides of a mine corridor piece.
 * decorateCorridor picks the two wall planes from the piece's axis. The per-wall loops visit every
 * block of each plane, paired with the block just inside the corridor. tryPlaceOre then decides
 * each block from a hash of its position, so the choice depends only on where the block is and not
 * on call order or any shared random source.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Sparsely replaces corridor wall blocks that face open air with spirit ore.
 */
public final class AbandonedSpiritMineDecorator {

    /** Chance out of 65536 that an eligible wall block becomes spirit ore. */
    private static final int SPIRIT_ORE_THRESHOLD = 5571;

    /**
     * Static helpers only, so no instances are ever created.
     */
    private AbandonedSpiritMineDecorator() {
    }

    /**
     * Both wall planes lie one block outside the corridor's bounding box, and each is paired with
     * the box's own edge coordinate as its inside column; generationBox limits which wall blocks
     * may be written.
     */
    public static void decorateCorridor(WorldGenLevel level, StructurePiece corridor, BoundingBox generationBox) {
        Direction orientation = corridor.m_73549_();
        // A piece without a direction has no long axis to follow, so it is left undecorated.
        if (orientation == null) return;

        BoundingBox corridorBox = corridor.m_73547_();
        // For a Z-axis corridor the walls sit just past the low and high X edges; otherwise they
        // sit past the Z edges. Example: X edges 10 and 12 give walls at X 9 and 13, checked
        // against inside columns 10 and 12.
        if (orientation.m_122434_() == Direction.Axis.Z) {
            decorateZWall(level, generationBox, corridorBox.m_162395_() - 1, corridorBox.m_162395_(), corridorBox);
            decorateZWall(level, generationBox, corridorBox.m_162399_() + 1, corridorBox.m_162399_(), corridorBox);
        } else {
            decorateXWall(level, generationBox, corridorBox.m_162398_() - 1, corridorBox.m_162398_(), corridorBox);
            decorateXWall(level, generationBox, corridorBox.m_162401_() + 1, corridorBox.m_162401_(), corridorBox);
        }
    }

    private static void decorateZWall(WorldGenLevel level, BoundingBox generationBox, int wallX, int insideX, BoundingBox corridorBox) {
        // Two mutable positions are reused for the whole plane instead of allocating one per
        // block.
        BlockPos.MutableBlockPos wallPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos insidePos = new BlockPos.MutableBlockPos();
        // The bounds are inclusive, so the wall plane is exactly as long and tall as the corridor
        // box.
        for (int z = corridorBox.m_162398_(); z <= corridorBox.m_162401_(); ++z) {
            for (int y = corridorBox.m_162396_(); y <= corridorBox.m_162400_(); ++y) {
                wallPos.m_122178_(wallX, y, z);
                insidePos.m_122178_(insideX, y, z);
                tryPlaceOre(level, generationBox, wallPos, insidePos);
            }
        }
    }

    private static void decorateXWall(WorldGenLevel level, BoundingBox generationBox, int wallZ, int insideZ, BoundingBox corridorBox) {
        BlockPos.MutableBlockPos wallPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos insidePos = new BlockPos.MutableBlockPos();
        for (int x = corridorBox.m_162395_(); x <= corridorBox.m_162399_(); ++x) {
            for (int y = corridorBox.m_162396_(); y <= corridorBox.m_162400_(); ++y) {
                wallPos.m_122178_(x, y, wallZ);
                insidePos.m_122178_(x, y, insideZ);
                tryPlaceOre(level, generationBox, wallPos, insidePos);
            }
        }
    }

    private static void tryPlaceOre(
            WorldGenLevel level,
            BoundingBox generationBox,
            BlockPos wallPos,
            BlockPos insidePos
    ) {
        // Skips walls outside generationBox and walls whose corridor-side neighbour fails the
        // open-air check, so only exposed wall blocks can change.
        if (!generationBox.m_71051_(wallPos) || !level.m_8055_(insidePos).m_60795_()) {
            return;
        }
        // The cheap hash test runs before the wall's state is read, so most positions never query
        // the level.
        if (shouldPlaceSpiritOre(wallPos)) {
            BlockState wallState = level.m_8055_(wallPos);
            // Only blocks in the BlockTags.f_13061_ tag are replaced; any other wall block stays
            // as it is.
            if (wallState.m_204336_(BlockTags.f_13061_)) {
                level.m_7731_(wallPos, ModBlocks.SPIRIT_ORE.get().m_49966_(), 2);
            }
        }
    }

    // Deterministic per-position hash so the same wall block always gets the same result.
    private static boolean shouldPlaceSpiritOre(BlockPos pos) {
        // The position's long value is mixed with a fixed constant, then two xor-shift-by-33 steps
        // around a 64-bit multiply spread its bits, so neighbouring blocks get unrelated outcomes.
        long hash = pos.m_121878_() ^ 0x6A09E667F3BCC909L;
        hash ^= hash >>> 33;
        hash *= 0xFF51AFD7ED558CCDL;
        hash ^= hash >>> 33;
        // The low 16 bits range from 0 to 65535; values 0 to 5570 pass, 5571 of 65536, about 8.5
        // percent of eligible wall blocks.
        return (hash & 0xFFFFL) < SPIRIT_ORE_THRESHOLD;
    }
}
