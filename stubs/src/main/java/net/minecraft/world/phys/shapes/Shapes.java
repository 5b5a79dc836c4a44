// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.Shapes (not the real class).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final VoxelShape f_83036_ = BLOCK;

    private Shapes() {
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return m_83064_(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape m_83064_(AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.boxes);
        all.addAll(b.boxes);
        return new VoxelShape(all);
    }

    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        VoxelShape result = first;
        for (VoxelShape other : others) {
            result = m_83110_(result, other);
        }
        return result;
    }

    /** Joins two shapes; AND keeps the overlaps, OR keeps both, ONLY_FIRST drops the boxes of a that b covers. */
    public static VoxelShape m_83113_(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.f_82695_) {
            return m_83110_(a, b);
        }
        if (op == BooleanOp.f_82689_) {
            List<AABB> out = new ArrayList<>();
            for (AABB x : a.boxes) {
                for (AABB y : b.boxes) {
                    if (x.m_82381_(y)) {
                        out.add(x.m_82323_(y));
                    }
                }
            }
            return new VoxelShape(out);
        }
        if (op == BooleanOp.f_82685_) {
            List<AABB> out = new ArrayList<>();
            for (AABB x : a.boxes) {
                boolean covered = false;
                for (AABB y : b.boxes) {
                    if (VoxelShape.contains(y, x)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    out.add(x);
                }
            }
            return new VoxelShape(out);
        }
        if (op == BooleanOp.f_82683_) {
            return m_83113_(b, a, BooleanOp.f_82685_);
        }
        // Any other operator gives a full block if it is true for two false inputs and an empty
        // shape otherwise; Minecraft throws IllegalArgumentException in the first case and
        // computes the real shape in the second, for example for a != b (f_82687_).
        return op.m_82701_(false, false) ? BLOCK : EMPTY;
    }

    public static VoxelShape m_83148_(VoxelShape a, VoxelShape b, BooleanOp op) {
        return m_83113_(a, b, op);
    }

    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        return !m_83113_(a, b, op).m_83281_();
    }

    public interface DoubleLineConsumer {
        void m_83161_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
