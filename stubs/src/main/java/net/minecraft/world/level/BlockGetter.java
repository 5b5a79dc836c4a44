// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter (not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) {
        return this.m_8055_(pos).m_60819_();
    }

    default int m_7146_(BlockPos pos) {
        return this.m_8055_(pos).m_60791_();
    }

    /** Ray cast against block shapes (and fluids when asked), stepping cell by cell along the segment. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        if (from.equals(to)) {
            return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
        }
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0D - (from.f_82479_ - x) : from.f_82479_ - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0D - (from.f_82480_ - y) : from.f_82480_ - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0D - (from.f_82481_ - z) : from.f_82481_ - z);
        int guard = 0;
        // Minecraft's traversal has no cell limit; this stub gives up after 4096 cells and then
        // returns a miss.
        while (guard++ < 4096) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = this.clipCell(context, pos, from, to);
            if (hit != null) {
                return hit;
            }
            if (tMaxX > 1.0D && tMaxY > 1.0D && tMaxZ > 1.0D) {
                break;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Vec3 d = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(to));
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = this.m_8055_(pos);
        VoxelShape shape = context.m_45694_(state, this, pos);
        // Minecraft also clips the block's interaction shape here, and when that hit is closer it
        // keeps this hit but takes that hit's face; this stub clips only the shape from the clip
        // context.
        BlockHitResult best = shape.m_83220_(from, to, pos);
        if (context.m_173788_() != ClipContext.Fluid.NONE) {
            FluidState fluid = this.m_6425_(pos);
            boolean wanted = !fluid.m_76178_() && (context.m_173788_() == ClipContext.Fluid.ANY
                    || (context.m_173788_() == ClipContext.Fluid.SOURCE_ONLY && fluid.m_76170_()));
            if (wanted) {
                // Minecraft takes the fluid shape from the clip context, which is a full block
                // when the same fluid is above; this stub always uses a box of the fluid's own
                // height.
                BlockHitResult fluidHit = VoxelShapeClip.clipBox(new AABB(0, 0, 0, 1, fluid.m_76182_(), 1), from, to, pos);
                if (fluidHit != null && (best == null || fluidHit.m_82450_().m_82557_(from) < best.m_82450_().m_82557_(from))) {
                    best = fluidHit;
                }
            }
        }
        return best;
    }

    static final class VoxelShapeClip {
        private VoxelShapeClip() {
        }

        static BlockHitResult clipBox(AABB local, Vec3 from, Vec3 to, BlockPos pos) {
            return net.minecraft.world.phys.shapes.Shapes.m_83064_(local).m_83220_(from, to, pos);
        }
    }
}
