// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape (not the real class).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape made of boxes in block-local coordinates (a block is 0..1). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public List<AABB> m_83299_() {
        return this.boxes;
    }

    public boolean m_83281_() {
        for (AABB box : this.boxes) {
            if (box.m_82362_() > 0 && box.m_82376_() > 0 && box.m_82385_() > 0) {
                return false;
            }
        }
        return true;
    }

    public AABB m_83215_() {
        if (this.m_83281_()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB result = this.boxes.get(0);
        for (AABB box : this.boxes) {
            result = result.m_82367_(box);
        }
        return result;
    }

    public double m_83288_(Direction.Axis axis) {
        return this.m_83281_() ? Double.NEGATIVE_INFINITY : this.m_83215_().m_82374_(axis);
    }

    public double m_83297_(Direction.Axis axis) {
        return this.m_83281_() ? Double.POSITIVE_INFINITY : this.m_83215_().m_82340_(axis);
    }

    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(this.boxes.size());
        for (AABB box : this.boxes) {
            moved.add(box.m_82386_(x, y, z));
        }
        return new VoxelShape(moved);
    }

    /**
     * Only drops flat boxes and boxes contained in another box, and leaves overlapping boxes as
     * they are, unlike Minecraft, which rebuilds the shape from the union of all its boxes.
     */
    public VoxelShape m_83296_() {
        List<AABB> kept = new ArrayList<>();
        for (AABB box : this.boxes) {
            boolean inside = false;
            for (AABB other : this.boxes) {
                if (other != box && contains(other, box)) {
                    inside = true;
                    break;
                }
            }
            if (!inside && box.m_82362_() > 0 && box.m_82376_() > 0 && box.m_82385_() > 0) {
                kept.add(box);
            }
        }
        return new VoxelShape(kept);
    }

    static boolean contains(AABB outer, AABB inner) {
        return outer.f_82288_ <= inner.f_82288_ && outer.f_82289_ <= inner.f_82289_ && outer.f_82290_ <= inner.f_82290_
                && outer.f_82291_ >= inner.f_82291_ && outer.f_82292_ >= inner.f_82292_ && outer.f_82293_ >= inner.f_82293_;
    }

    public void m_83286_(Shapes.DoubleLineConsumer consumer) {
        for (AABB box : this.boxes) {
            consumer.m_83161_(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
        }
    }

    /** Clips the segment against this shape placed at pos; null when it misses. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (this.m_83281_()) {
            return null;
        }
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-7D) {
            return null;
        }
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : this.boxes) {
            AABB box = local.m_82338_(pos);
            // Tests from itself and returns it as the hit location; Minecraft first moves the
            // start 0.001 of the segment along it and uses that moved point for both the test and
            // the location.
            if (box.m_82390_(from)) {
                return new BlockHitResult(from, Direction.m_122366_(-delta.f_82479_, -delta.f_82480_, -delta.f_82481_), pos, true);
            }
            double[] t = {0.0D, 1.0D};
            Direction[] face = {null};
            if (!enter(from.f_82479_, delta.f_82479_, box.f_82288_, box.f_82291_, Direction.WEST, Direction.EAST, t, face)
                    || !enter(from.f_82480_, delta.f_82480_, box.f_82289_, box.f_82292_, Direction.DOWN, Direction.UP, t, face)
                    || !enter(from.f_82481_, delta.f_82481_, box.f_82290_, box.f_82293_, Direction.NORTH, Direction.SOUTH, t, face)) {
                continue;
            }
            if (face[0] == null) {
                continue;
            }
            double dist = t[0];
            if (dist < bestDist) {
                bestDist = dist;
                best = new BlockHitResult(from.m_82549_(delta.m_82490_(dist)), face[0], pos, false);
            }
        }
        return best;
    }

    private static boolean enter(double start, double d, double min, double max, Direction minFace, Direction maxFace,
            double[] t, Direction[] face) {
        if (Math.abs(d) < 1.0E-12D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / d;
        double t2 = (max - start) / d;
        Direction entryFace = d > 0 ? minFace : maxFace;
        double tin = Math.min(t1, t2);
        double tout = Math.max(t1, t2);
        if (tin > t[0]) {
            t[0] = tin;
            face[0] = entryFace;
        }
        t[1] = Math.min(t[1], tout);
        return t[0] <= t[1];
    }

    @Override
    public String toString() {
        return "VoxelShape" + this.boxes;
    }
}
