/*
 * Lazily lists the visible faces of a crater whose shape comes from FlameCraterShape.reach.
 * hasNext scans the square of columns around the center one at a time. For each column inside the
 * rim, it queues a floor face and a ceiling face, plus wall faces where a horizontal neighbour
 * does not span the same height range. next hands out the queued faces. The column counter and the
 * pending queue are the only mutable state, so the iterator is single-use and holds at most one
 * column's faces at a time.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Visible crater faces, streamed lazily one column at a time.
 *  Each column yields its floor and ceiling faces plus the side walls exposed toward
 *  shallower or absent neighbouring columns. */
public final class FlameAftermathFaces implements Iterator<FlameAftermathFaces.Face> {
    public record Face(BlockPos pos, Direction direction) {
        public BlockPos exposedNeighbor() {
            return pos.m_121945_(direction);
        }
    }

    private final Vec3 center;
    private final double radius;
    private final long seed;
    private final BlockPos origin;
    /**
     * extent is the radius rounded up, so each side of the scan square has 2*extent+1 columns;
     * radius 2.3 gives extent 3, width 7 and 49 columns. The rim scale in FlameCraterShape never
     * exceeds 1.0, so this square covers every column with a finite reach.
     */
    private final int extent;
    private final int width;
    private final ArrayDeque<Face> pending = new ArrayDeque<>();
    /**
     * Index of the next column to scan, from 0 up to width*width; once it reaches that end,
     * hasNext only drains pending.
     */
    private int column;

    /** Iteration retains at most one vertical surface line rather than materializing the region. */
    public FlameAftermathFaces(Vec3 center, double radius, long seed) {
        this.center = center;
        this.radius = radius;
        this.seed = seed;
        origin = BlockPos.m_274446_(center);
        extent = (int) Math.ceil(radius);
        width = extent * 2 + 1;
    }

    @Override
    public boolean hasNext() {
        // Scanning continues while nothing is queued, so columns outside the rim or too thin are
        // skipped, and next never sees an empty queue while columns remain.
        while (pending.isEmpty() && column < width * width) {
            int index = column++;
            // From here on in the loop body, this local BlockPos shadows the field; index 10 with
            // width 7 and extent 3 gives offsets 0 on the first axis and -2 on the third.
            BlockPos column = origin.m_7918_(index % width - extent, 0, index / width - extent);
            double reach = FlameCraterShape.reach(center, column, radius, seed);
            if (!Double.isFinite(reach)) continue;
            // With center y 64.0 and reach 2.0, bottom is ceil(61.5)=62 and top is floor(65.5)=65,
            // which are the blocks whose centres lie within reach of the center height.
            int bottom = bottom(reach);
            int top = top(reach);
            // A reach under about half a block can leave bottom above top; reach 0.3 at center y
            // 64.0 gives 64 and 63, so that column has no cavity.
            if (bottom > top) continue;
            // The floor face sits one block below bottom and faces UP; the ceiling face sits one
            // block above top and faces DOWN.
            pending.add(new Face(column.m_175288_(bottom - 1), Direction.UP));
            pending.add(new Face(column.m_175288_(top + 1), Direction.DOWN));
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = column.m_121945_(direction);
                double adjacent = FlameCraterShape.reach(center, neighbor, radius, seed);
                // A neighbour outside the rim exposes this column's whole height range as wall.
                if (!Double.isFinite(adjacent)) {
                    addWall(neighbor, direction, bottom, top);
                } else {
                    // Only the parts of this column's range that the neighbour's range does not
                    // cover are exposed; with this column at 62..65 and the neighbour at 63..64,
                    // the lower call covers 62..62 and the upper call 65..65, and a fully covering
                    // neighbour yields empty ranges.
                    addWall(neighbor, direction, bottom, Math.min(top, bottom(adjacent) - 1));
                    addWall(neighbor, direction, Math.max(bottom, top(adjacent) + 1), top);
                }
            }
        }
        return !pending.isEmpty();
    }

    private void addWall(BlockPos neighbor, Direction fromCrater, int bottom, int top) {
        // Adds one face per height from bottom to top inclusive, and adds nothing when bottom
        // exceeds top.
        for (int y = bottom; y <= top; y++) pending.add(new Face(neighbor.m_175288_(y), fromCrater.m_122424_()));
    }

    private int bottom(double reach) {
        return (int) Math.ceil(center.f_82480_ - reach - 0.5);
    }

    private int top(double reach) {
        return (int) Math.floor(center.f_82480_ + reach - 0.5);
    }

    @Override
    public Face next() {
        // next calls hasNext itself, so it works without a prior hasNext and throws only once
        // every column is scanned and the queue is empty.
        if (!hasNext()) throw new NoSuchElementException();
        return GameApi.removeFirst(pending);
    }
}
