/*
 * Selects scaled ding blocks by ray against their own scaled outline shapes, and checks a client's
 * claimed interaction with one on the server before running it. findNearestScaledDing scans the
 * block entities of loaded chunks around the ray for ding anchors that carry a scale property,
 * clips the ray against each anchor's shape and keeps the nearest hit. interact repeats that clip
 * from the player's eyes to verify the claimed point, checks reach and occlusion by other blocks,
 * and only then calls the block's use handler.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Ray selection of scaled dings against their scaled shapes, and server-side validation of
 * interactions with them.
 */
public final class ScaledDingInteractionSupport {
    /**
     * This is a squared distance, so a verified hit may lie up to 0.5 blocks from the claimed
     * point.
     */
    private static final double HIT_EPSILON_SQUARED = 0.25D;
    /**
     * Squared-distance margin by which another block's hit must be nearer before it counts as
     * blocking the ding.
     */
    private static final double OCCLUSION_EPSILON_SQUARED = 1.0E-6D;

    /**
     * Extra blocks added to the player's interaction range for the reach check.
     */
    private static final double REACH_TOLERANCE = 0.75D;
    /**
     * Blocks by which the chunk search reaches past the ray bounds on x and z, so that anchors
     * whose scaled shapes extend toward the ray are still found.
     */
    private static final int ANCHOR_SEARCH_MARGIN = 6;

    private ScaledDingInteractionSupport() {
    }

    /**
     * Returns null when no shape is hit within the limit. The running best starts at
     * maximumDistanceSquared, so hits farther than that are ignored. Because the comparison is
     * less-or-equal, a later hit at the same distance replaces an earlier one.
     */
    @Nullable
    public static BlockHitResult findNearestScaledDing(
            Level level,
            Vec3 start,
            Vec3 end,
            CollisionContext context,
            double maximumDistanceSquared) {
        AABB rayBounds = new AABB(start, end);
        int minChunkX = SectionPos.m_123171_(
                (int) Math.floor(rayBounds.f_82288_) - ANCHOR_SEARCH_MARGIN);
        int maxChunkX = SectionPos.m_123171_(
                (int) Math.floor(rayBounds.f_82291_) + ANCHOR_SEARCH_MARGIN);
        int minChunkZ = SectionPos.m_123171_(
                (int) Math.floor(rayBounds.f_82290_) - ANCHOR_SEARCH_MARGIN);
        int maxChunkZ = SectionPos.m_123171_(
                (int) Math.floor(rayBounds.f_82293_) + ANCHOR_SEARCH_MARGIN);
        BlockHitResult nearest = null;
        double nearestDistanceSquared = maximumDistanceSquared;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Chunks not already loaded as level chunks are skipped, not loaded.
                ChunkAccess chunk = level.m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, false);
                if (!(chunk instanceof LevelChunk levelChunk)) {
                    continue;
                }

                for (BlockEntity blockEntity : levelChunk.m_62954_().values()) {
                    if (blockEntity.m_58901_()) {
                        continue;
                    }
                    BlockPos anchor = blockEntity.m_58899_();
                    BlockState state = levelChunk.m_8055_(anchor);
                    if (!(state.m_60734_() instanceof DingBlock)
                            || !state.m_61138_(GeoRockBlock.SCALE)) {
                        continue;
                    }
                    // Clips the anchor-relative outline shape against the world-space ray, using
                    // the anchor as the offset. A null result means the ray misses the shape.
                    BlockHitResult hit = state.m_60651_(level, anchor, context)
                            .m_83220_(start, end, anchor);
                    if (hit == null) {
                        continue;
                    }
                    double distanceSquared = start.m_82557_(hit.m_82450_());
                    if (distanceSquared <= nearestDistanceSquared) {
                        nearest = hit;
                        nearestDistanceSquared = distanceSquared;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Returns true only when every check passes and the block's use handler reports that it
     * consumed the action. Any failed check returns false without interacting.
     */
    public static boolean interact(ServerPlayer player, BlockPos anchor, Vec3 claimedHit) {
        // Rejects NaN or infinite coordinates before they reach the distance and shape math.
        if (!finite(claimedHit)) {
            return false;
        }
        Level level = player.m_284548_();
        // The anchor must be loaded and inside the world border before its state is read or used.
        if (!level.m_46805_(anchor) || !level.m_6857_().m_61937_(anchor)) {
            return false;
        }
        BlockState state = level.m_8055_(anchor);
        if (!(state.m_60734_() instanceof DingBlock)
                || !state.m_61138_(GeoRockBlock.SCALE)) {
            return false;
        }

        Vec3 start = player.m_146892_();
        // Example: an interaction range of 4.5 gives 5.25, so the claimed point may lie at most
        // 27.5625 squared blocks from the eyes.
        double allowedReach = GameApi.blockInteractionRange(player) + REACH_TOLERANCE;
        if (start.m_82557_(claimedHit) > allowedReach * allowedReach) {
            return false;
        }

        Vec3 ray = claimedHit.m_82546_(start);
        // A near-zero ray cannot be normalized in the next step, so a claim at the eye position is
        // refused.
        if (ray.m_82556_() < 1.0E-8D) {
            return false;
        }
        // Extends the ray 0.08 blocks past the claimed point so that a point lying exactly on the
        // shape's surface is still hit by the clip.
        Vec3 validationEnd = claimedHit.m_82549_(ray.m_82541_().m_82490_(0.08D));
        // Uses the player's own collision context, so the shape is computed for this player.
        VoxelShape shape = state.m_60651_(
                level,
                anchor,
                CollisionContext.m_82750_(player));
        BlockHitResult verifiedHit = shape.m_83220_(start, validationEnd, anchor);
        // The server's own hit must exist and lie near the claim. The verified hit, not the
        // claimed point, is what gets passed to the block.
        if (verifiedHit == null
                || verifiedHit.m_82450_().m_82557_(claimedHit) > HIT_EPSILON_SQUARED) {
            return false;
        }

        // If another block's outline is nearer along the ray, do not interact through it.
        BlockHitResult normalHit = level.m_45547_(new ClipContext(
                start,
                validationEnd,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player));
        // A hit on the anchor itself is not occlusion. Comparing squared distances keeps the same
        // nearer-or-farther order as comparing plain distances.
        if (normalHit.m_6662_() != HitResult.Type.MISS
                && !normalHit.m_82425_().equals(anchor)) {
            double selectedDistance = start.m_82557_(verifiedHit.m_82450_());
            double normalDistance = start.m_82557_(normalHit.m_82450_());
            if (normalDistance + OCCLUSION_EPSILON_SQUARED < selectedDistance) {
                return false;
            }
        }

        // Always interacts with the main hand.
        InteractionResult result = state.m_60664_(
                level,
                player,
                InteractionHand.MAIN_HAND,
                verifiedHit);
        return result.m_19077_();
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
