package com.example.immortal_cultivation_mod.spell;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Iterates the block positions of a volume, clamped to a window around its center.
 * Columns are visited in a seeded stride order (stride coprime to the column count, so every
 * column is visited once), and each column is walked from top to bottom. The returned position
 * is a shared mutable cursor.
 */
final class SpellFractureTraversal implements Iterator<BlockPos> {
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxY;
    private final int width;
    private final int columns;
    private final int stride;
    private int column;
    private int y;
    private int visited;

    /**
     * Bounds are clamped to ±64 horizontally and ±128 vertically around the center, so huge
     * volumes are only partly walked. Block bounds take blocks whose centers lie inside the box:
     * ceil(min − 0.5) up to ceil(max − 0.5) − 1.
     */
    SpellFractureTraversal(AABB volume, long seed) {
        BlockPos center = BlockPos.m_274446_(volume.m_82399_());
        minX = Math.max(center.m_123341_() - 64, (int) Math.ceil(volume.f_82288_ - 0.5D));
        minY = Math.max(center.m_123342_() - 128, (int) Math.ceil(volume.f_82289_ - 0.5D));
        minZ = Math.max(center.m_123343_() - 64, (int) Math.ceil(volume.f_82290_ - 0.5D));
        int maxX = Math.min(center.m_123341_() + 64, (int) Math.ceil(volume.f_82291_ - 0.5D) - 1);
        maxY = Math.min(center.m_123342_() + 128, (int) Math.ceil(volume.f_82292_ - 0.5D) - 1);
        int maxZ = Math.min(center.m_123343_() + 64, (int) Math.ceil(volume.f_82293_ - 0.5D) - 1);
        width = Math.max(0, maxX - minX + 1);
        // An empty Y range or a zero width gives zero columns, so hasNext is false at once.
        columns = maxY < minY ? 0 : width * Math.max(0, maxZ - minZ + 1);
        // The stride starts near columns × 0.618 and rises until it is coprime with the column
        // count. For example 10 columns give 6, then 7, which is coprime.
        int nextStride = Math.max(1, (int) (columns * 0.61803398875D));
        while (gcd(nextStride, Math.max(1, columns)) != 1) {
            nextStride++;
        }
        stride = nextStride;
        // floorMod keeps the starting column within [0, columns) even for a negative seed.
        column = Math.floorMod(seed, Math.max(1, columns));
        y = maxY;
    }

    private static int gcd(int left, int right) {
        while (right != 0) {
            int old = right;
            right = left % right;
            left = old;
        }
        return left;
    }

    @Override
    public boolean hasNext() {
        return visited < columns;
    }

    @Override
    public BlockPos next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The column index maps to X as column % width and to Z as column / width.
        cursor.m_122178_(minX + column % width, y, minZ + column / width);
        if (--y < minY) {
            y = maxY;
            visited++;
            column = (column + stride) % columns;
        }
        return cursor;
    }
}
