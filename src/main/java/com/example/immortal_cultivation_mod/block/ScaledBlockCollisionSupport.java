/*
 * Finds collisions with scaled geo rock blocks whose shapes reach into a query box from an anchor
 * block that the block collision cursor would skip. findMissingCollisions turns the box into a
 * range of chunk columns widened by six blocks each way horizontally. collectChunkCollisions scans
 * each loaded chunk's block entities for geo rock anchors, and vanillaCursorVisits drops the
 * anchors the cursor already handles so that no shape is reported twice. Each remaining shape is
 * moved to world coordinates and kept only if it overlaps the box.
 */
package com.example.immortal_cultivation_mod.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Finds scaled geo rock collisions whose anchors the vanilla block cursor would not visit. */
public final class ScaledBlockCollisionSupport {
    /**
     * Lowers the box minimum and raises its maximum before flooring, so a box face lying exactly
     * on a block boundary still rounds outward.
     */
    private static final double CURSOR_EPSILON = 1.0E-7D;
    /**
     * Blocks by which the chunk search reaches past the box on x and z. No vertical margin is
     * needed because whole chunk columns are scanned.
     */
    private static final int MAX_HORIZONTAL_ANCHOR_DISTANCE = 6;

    private ScaledBlockCollisionSupport() {
    }

    /**
     * Returns an empty list for any getter that is not a Level, since anchors are found only
     * through loaded chunks. Example: a box with minimum x 3.5 floors to 3, and subtracting six
     * gives -3, which lies in chunk column -1.
     */
    public static List<Collision> findMissingCollisions(
            CollisionGetter collisionGetter,
            AABB queryBox,
            CollisionContext context,
            boolean onlySuffocatingBlocks) {
        if (!(collisionGetter instanceof Level level)) {
            return List.of();
        }

        int minChunkX = SectionPos.m_123171_(Mth.m_14107_(queryBox.f_82288_) - MAX_HORIZONTAL_ANCHOR_DISTANCE);
        int maxChunkX = SectionPos.m_123171_(Mth.m_14107_(queryBox.f_82291_) + MAX_HORIZONTAL_ANCHOR_DISTANCE);
        int minChunkZ = SectionPos.m_123171_(Mth.m_14107_(queryBox.f_82290_) - MAX_HORIZONTAL_ANCHOR_DISTANCE);
        int maxChunkZ = SectionPos.m_123171_(Mth.m_14107_(queryBox.f_82293_) + MAX_HORIZONTAL_ANCHOR_DISTANCE);
        VoxelShape queryShape = Shapes.m_83064_(queryBox);
        ArrayList<Collision> collisions = new ArrayList<>();

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Chunks that are not already loaded as full level chunks are skipped, not loaded,
                // so anchors in them add nothing.
                if (!(level.m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, false) instanceof LevelChunk chunk)) {
                    continue;
                }
                collectChunkCollisions(level, chunk, queryBox, queryShape, context, onlySuffocatingBlocks, collisions);
            }
        }
        return collisions;
    }

    private static void collectChunkCollisions(
            Level level,
            LevelChunk chunk,
            AABB queryBox,
            VoxelShape queryShape,
            CollisionContext context,
            boolean onlySuffocatingBlocks,
            List<Collision> collisions) {
        for (var blockEntity : chunk.m_62954_().values()) {
            // Removed block entities and block entities of other types are ignored. The state is
            // then read at the anchor to confirm that it still holds a geo rock block with a scale
            // property.
            if (!(blockEntity instanceof GeoRockBlockEntity) || blockEntity.m_58901_()) {
                continue;
            }
            BlockPos anchor = blockEntity.m_58899_();
            BlockState state = chunk.m_8055_(anchor);
            // Anchors the cursor already visits are skipped so their collision is not counted
            // twice. When onlySuffocatingBlocks is set, non-suffocating states are dropped too.
            if (!(state.m_60734_() instanceof GeoRockBlock)
                    || !state.m_61138_(GeoRockBlock.SCALE)
                    || vanillaCursorVisits(anchor, queryBox, state)
                    || onlySuffocatingBlocks && !state.m_60828_(level, anchor)) {
                continue;
            }

            // The collision shape is anchor-relative, so it is moved by the anchor coordinates
            // before it is compared with the world-space query shape.
            VoxelShape worldShape = state.m_60742_(level, anchor, context)
                    .m_83216_(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_());
            if (!worldShape.m_83281_() && Shapes.m_83157_(worldShape, queryShape, BooleanOp.f_82689_)) {
                // Stores an immutable copy of the anchor position.
                collisions.add(new Collision(anchor.m_7949_(), worldShape));
            }
        }
    }

    /**
     * Rebuilds a block range around the box, one block wider on each side, and decides whether the
     * cursor reaches this anchor. Positions inside the range count. Positions on exactly one face
     * of the range count only when the state reports a large collision shape, and positions on an
     * edge or corner never count. Example: x from 0.3 to 1.7 floors to 0 and 1, giving the range
     * -1 to 2, so an anchor at x = 2 sits on a face.
     */
    private static boolean vanillaCursorVisits(BlockPos anchor, AABB queryBox, BlockState state) {
        int minX = Mth.m_14107_(queryBox.f_82288_ - CURSOR_EPSILON) - 1;
        int maxX = Mth.m_14107_(queryBox.f_82291_ + CURSOR_EPSILON) + 1;
        int minY = Mth.m_14107_(queryBox.f_82289_ - CURSOR_EPSILON) - 1;
        int maxY = Mth.m_14107_(queryBox.f_82292_ + CURSOR_EPSILON) + 1;
        int minZ = Mth.m_14107_(queryBox.f_82290_ - CURSOR_EPSILON) - 1;
        int maxZ = Mth.m_14107_(queryBox.f_82293_ + CURSOR_EPSILON) + 1;

        int x = anchor.m_123341_();
        int y = anchor.m_123342_();
        int z = anchor.m_123343_();
        if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) {
            return false;
        }

        int boundaryCount = 0;
        if (x == minX || x == maxX) {
            boundaryCount++;
        }
        if (y == minY || y == maxY) {
            boundaryCount++;
        }
        if (z == minZ || z == maxZ) {
            boundaryCount++;
        }
        return boundaryCount == 0 || (boundaryCount == 1 && state.m_60779_());
    }

    public record Collision(BlockPos anchor, VoxelShape shape) {
    }
}
