/*
 * Finds and performs a short teleport along the player's view for a talisman, and charges qi when
 * it fails. findDestination casts a ray along the view, then backs off in half-block steps,
 * testing nearby blocks with isSafe and the forcefield route check. teleport repeats those checks
 * on the chosen block before moving the player. Each success records disorder stacks and an expiry
 * time in the player's persistent data, which findDestination reads to shorten the next range.
 * consumeFailureQi handles every failed teleport, and the emit methods draw the particle shapes.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class VoidEscapeTalismanLogic {
    /**
     * Disorder is tracked with two persistent-data keys: the game time it lasts until and a stack
     * count from 1 to 3.
     */
    private static final String DISORDER_UNTIL = "immortal_cultivation_mod:void_escape_disorder_until";
    private static final String DISORDER_STACKS = "immortal_cultivation_mod:void_escape_disorder_stacks";
    /**
     * Qi charged per failure, capped by what the player has; disorder lasts 100 ticks from the
     * last success.
     */
    private static final int FAILURE_QI_COST = 20;
    private static final int DISORDER_TICKS = 100;
    /**
     * Stacks lower the ray length from 20 toward 12, never below 12.
     */
    private static final double MIN_DISTANCE = 12.0D;
    private static final double MAX_DISTANCE = 20.0D;
    private static final DustParticleOptions SPACE_DUST =
            new DustParticleOptions(new Vector3f(0.62F, 0.96F, 1.0F), 0.72F);

    /**
     * Holds static helpers only and is never instantiated.
     */
    private VoidEscapeTalismanLogic() {
    }

    @Nullable
    public static BlockPos findDestination(ServerLevel level, ServerPlayer player) {
        long now = level.m_46467_();
        // Stacks count only while now is before the stored expiry; an expired or absent record
        // gives 0, and a live one is clamped to 1..3.
        int stacks = now < player.getPersistentData().m_128454_(DISORDER_UNTIL)
                ? Mth.m_14045_(player.getPersistentData().m_128451_(DISORDER_STACKS), 1, 3) : 0;
        // E.g. 0 stacks gives 20 blocks, 1 gives 17, 2 gives 14, and 3 gives 11, which is raised
        // to the 12 minimum.
        double maximum = Math.max(MIN_DISTANCE, MAX_DISTANCE - stacks * 3.0D);
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 requestedEnd = eye.m_82549_(look.m_82490_(maximum));
        // Collider shapes and any fluid stop the ray, so a water surface also limits the range.
        BlockHitResult obstruction = level.m_45547_(new ClipContext(eye, requestedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        // On a hit the scan starts 0.85 short of it, never under 1; a wall 9 blocks away gives
        // 8.15.
        double clearDistance = obstruction.m_6662_() == HitResult.Type.MISS
                ? maximum : Math.max(1.0D, eye.m_82554_(obstruction.m_82450_()) - 0.85D);
        // Walks back toward the player 0.5 blocks at a time, so the farthest usable spot wins; the
        // base block sits 0.85 below the sampled eye-line point, near foot level.
        for (double distance = clearDistance; distance >= 1.0D; distance -= 0.5D) {
            Vec3 point = eye.m_82549_(look.m_82490_(distance));
            BlockPos base = BlockPos.m_274561_(
                    point.f_82479_, point.f_82480_ - 0.85D, point.f_82481_);
            // A candidate needs to be safe, and the straight route from the player to its bottom
            // centre must not be forcefield-blocked; an immutable copy is returned.
            for (BlockPos candidate : nearbyCandidates(base)) {
                Vec3 feet = Vec3.m_82539_(candidate);
                if (isSafe(level, candidate)
                        && !CenterEffectSupport.isForcefieldRouteBlocked(player,
                        player.m_20182_(), feet)) {
                    return candidate.m_7949_();
                }
            }
        }
        // Null when every step down to 1 block fails; teleport then charges qi.
        return null;
    }

    /**
     * Builds the 63 positions of a 3x3 column from 3 above to 3 below base, sorted nearest first
     * by squared distance; the sort is stable, so equally distant blocks keep their higher-first
     * insertion order.
     */
    private static List<BlockPos> nearbyCandidates(BlockPos base) {
        List<BlockPos> candidates = new ArrayList<>();
        for (int vertical = 3; vertical >= -3; vertical--) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    candidates.add(base.m_7918_(x, vertical, z));
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(candidate -> candidate.m_123331_(base)));
        return candidates;
    }

    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        // Rejects positions outside the world border, within 1 block of the bottom build limit, or
        // within 2 of the top.
        if (!level.m_6857_().m_61937_(feet)
                || feet.m_123342_() <= level.m_141937_() + 1
                || feet.m_123342_() >= level.m_151558_() - 2) {
            return false;
        }
        BlockPos head = feet.m_7494_();
        BlockPos floor = feet.m_7495_();
        BlockState feetState = level.m_8055_(feet);
        BlockState headState = level.m_8055_(head);
        BlockState floorState = level.m_8055_(floor);
        // Feet and head need no collision shape and no fluid, the floor needs a collision shape,
        // and the floor's fluid must not be in the checked tag.
        return feetState.m_60812_(level, feet).m_83281_()
                && headState.m_60812_(level, head).m_83281_()
                && !floorState.m_60812_(level, floor).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_6425_(head).m_76178_()
                && !level.m_6425_(floor).m_205070_(FluidTags.f_13132_);
    }

    public static void consumeFailureQi(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // With 7 qi the player pays 7, with 20 or more pays 20, and with none pays 0; data is
        // written and synced only when something was paid, but the message with the amount always
        // shows.
        int spent = Math.min(FAILURE_QI_COST, Math.max(0, data.qi()));
        if (spent > 0) {
            ModAttachments.setData(player, data.withQi(data.qi() - spent));
            ServerEvents.syncPlayerData(player);
        }
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.talisman.void_escape.no_destination", new Object[]{spent}), true);
    }

    public static boolean teleport(ServerLevel level, ServerPlayer player, @Nullable BlockPos destination) {
        // The destination is checked again here, so one that has become unsafe or
        // forcefield-blocked since it was found costs qi instead of moving the player.
        if (destination == null || !isSafe(level, destination)) {
            consumeFailureQi(player);
            return false;
        }
        Vec3 target = Vec3.m_82539_(destination);
        if (CenterEffectSupport.isForcefieldRouteBlocked(player, player.m_20182_(), target)) {
            consumeFailureQi(player);
            return false;
        }
        Vec3 origin = player.m_20182_();
        // Silhouette and sound are emitted at the origin before the move and at the target after
        // it.
        emitFoldedSilhouette(level, origin, player.m_20205_(), player.m_20206_());
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.42F, 1.55F);
        // Keeps the player's yaw and pitch; afterwards fall distance is reset, and velocity is cut
        // to 35% and marked for sending to the client.
        player.m_8999_(level, target.f_82479_, target.f_82480_, target.f_82481_,
                player.m_146908_(), player.m_146909_());
        player.m_183634_();
        player.m_20256_(player.m_20184_().m_82490_(0.35D));
        player.f_19864_ = true;
        emitFoldedSilhouette(level, target, player.m_20205_(), player.m_20206_());
        level.m_5594_(null, destination, SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.52F, 1.72F);

        long now = level.m_46467_();
        // A success inside an active window adds a stack (max 3), otherwise it resets to 1, and
        // the window renews to 100 ticks either way; three uses in a row within the window set
        // stacks 1, 2, 3 and get ranges 20, 17, 14.
        boolean alreadyDisordered = now < player.getPersistentData().m_128454_(DISORDER_UNTIL);
        int stacks = alreadyDisordered
                ? Mth.m_14045_(player.getPersistentData().m_128451_(DISORDER_STACKS) + 1, 1, 3) : 1;
        player.getPersistentData().m_128405_(DISORDER_STACKS, stacks);
        player.getPersistentData().m_128356_(DISORDER_UNTIL, now + DISORDER_TICKS);
        return true;
    }

    public static void emitPreparation(ServerLevel level, ServerPlayer player, int age) {
        // Draws only on every third age; three seams 120 degrees apart turn 0.19 radians per age
        // unit, each a 5-point arc sweeping 0.72 radians as it rises from 0.24 to 0.24 plus 0.74
        // of the player's height, bulging from radius 0.58 to 0.92 at its middle.
        if (age % 3 != 0) {
            return;
        }
        double phase = age * 0.19D;
        for (int seam = 0; seam < 3; seam++) {
            double base = phase + seam * 6.2831855F / 3.0D;
            for (int point = 0; point < 5; point++) {
                double t = point / 4.0D;
                double angle = base + t * 0.72D;
                double radius = 0.58D + Math.sin(t * Math.PI) * 0.34D;
                level.m_8767_(SPACE_DUST,
                        player.m_20185_() + Math.cos(angle) * radius,
                        player.m_20186_() + 0.24D + t * player.m_20206_() * 0.74D,
                        player.m_20189_() + Math.sin(angle) * radius,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    private static void emitFoldedSilhouette(ServerLevel level, Vec3 position,
                                             float width, float height) {
        // Eight rings up the body with 5 points each, twisted 0.22 radians per layer; the radius
        // is widest at layers 3 and 4 (0.4675 of width) and narrowest at 0 and 7 (0.3925),
        // followed by one 8-particle spread at mid-height.
        for (int layer = 0; layer < 8; layer++) {
            double y = position.f_82480_ + 0.10D + height * layer / 8.0D;
            double radius = width * (0.48D - Math.abs(layer - 3.5D) * 0.025D);
            for (int side = 0; side < 5; side++) {
                double angle = 6.2831855F * side / 5.0D + layer * 0.22D;
                level.m_8767_(SPACE_DUST,
                        position.f_82479_ + Math.cos(angle) * radius, y,
                        position.f_82481_ + Math.sin(angle) * radius,
                        1, 0.015D, 0.02D, 0.015D, 0.006D);
            }
        }
        level.m_8767_(ParticleTypes.f_123810_,
                position.f_82479_, position.f_82480_ + height * 0.5D, position.f_82481_,
                8, width * 0.3D, height * 0.35D, width * 0.3D, 0.01D);
    }
}
