/*
 * Shrinks an outward qi effect's scale until its shape fits the space around the player, when the
 * player has auto-fit enabled. fit probes clearance along the six axis directions from a point
 * just below eye height. It decides whether the space is closed, turns the clearances into a
 * capacity per axis, and binary-searches the largest scale that fits accepts. clearance returns
 * infinity for open or unloaded directions, so open sides drop out.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Small closed-space fit pass; the scale remains unchanged when space is adequate. */
public final class ExternalQiSpaceFit {
    /**
     * Probe range in blocks; anything farther away counts as open.
     */
    private static final double PROBE_DISTANCE = 6.0D;
    /**
     * Subtracted from each clearance so the shape stops just short of the wall.
     */
    private static final double MARGIN = 0.08D;

    private ExternalQiSpaceFit() {}

    public static double fit(ServerPlayer player, Vec3 direction, int stage,
                             double requestedScale, boolean cone) {
        if (!QiInfusedWeapon.outwardQiAutoFitEnabled(player)) {
            return requestedScale;
        }
        Vec3 origin = player.m_146892_().m_82520_(0.0D, -0.42D, 0.0D);
        Vec3[] axes = {new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D)};
        double[] positive = new double[3];
        double[] negative = new double[3];
        for (int i = 0; i < 3; i++) {
            positive[i] = clearance(player, origin, axes[i]);
            negative[i] = clearance(player, origin, axes[i].m_82490_(-1.0D));
        }
        // Open-world/open-sky casts keep the requested scale unchanged.
        boolean constrained = Double.isFinite(positive[1])
                || (Double.isFinite(positive[0]) && Double.isFinite(negative[0]))
                || (Double.isFinite(positive[2]) && Double.isFinite(negative[2]));
        if (!constrained) return requestedScale;

        double[] capacity = new double[3];
        for (int i = 0; i < 3; i++) {
            // The nearer side limits each axis, e.g. walls 2.0 and 3.5 blocks away on X give a
            // capacity of 1.92.
            capacity[i] = Math.max(0.0D, Math.min(positive[i], negative[i]) - MARGIN);
        }
        Vec3 depth = ExternalQiVfxShape.axis(direction, stage);
        Vec3 side = direction.m_82537_(depth).m_82541_();
        if (fits(requestedScale, direction, depth, side, capacity, cone)) {
            return requestedScale;
        }
        double low = 0.05D;
        double high = requestedScale;
        // Fourteen halvings shrink the interval 16384 times, e.g. 0.05..3.05 ends about 0.0002
        // wide; if no tested scale fits, low stays at 0.05.
        for (int i = 0; i < 14; i++) {
            double middle = (low + high) * 0.5D;
            if (fits(middle, direction, depth, side, capacity, cone)) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return Math.min(requestedScale, low);
    }

    private static boolean fits(double scale, Vec3 direction, Vec3 depth, Vec3 side,
                                double[] capacity, boolean cone) {
        for (int axis = 0; axis < 3; axis++) {
            double along = component(direction, axis);
            // A cone's extent on an axis is the scale times the sine of that axis's angle to the
            // direction: facing +Z with scale 2 gives an X extent of 2 and a Z extent of 0. A
            // blade adds reach along depth, half thickness along side, and a forward term of 0.22
            // × scale capped at 0.9.
            double extent = cone
                    ? scale * Math.sqrt(Math.max(0.0D, 1.0D - along * along))
                    : ExternalQiVfxShape.bladeReach(scale) * Math.abs(component(depth, axis))
                    + ExternalQiVfxShape.halfThickness(scale) * Math.abs(component(side, axis))
                    + Math.min(0.90D, scale * 0.22D) * Math.abs(along);
            if (extent > capacity[axis]) return false;
        }
        return true;
    }

    private static double component(Vec3 vector, int axis) {
        return axis == 0 ? vector.f_82479_ : axis == 1 ? vector.f_82480_ : vector.f_82481_;
    }

    private static double clearance(ServerPlayer player, Vec3 origin, Vec3 direction) {
        ServerLevel level = player.m_284548_();
        // Samples 7 positions, 0 to 6 blocks out; if any falls in an unloaded area, the direction
        // counts as open and no ray is cast.
        for (int step = 0; step <= (int) PROBE_DISTANCE; step++) {
            if (!level.m_46805_(BlockPos.m_274446_(origin.m_82549_(direction.m_82490_(step))))) {
                return Double.POSITIVE_INFINITY;
            }
        }
        BlockHitResult hit = level.m_45547_(new ClipContext(origin,
                origin.m_82549_(direction.m_82490_(PROBE_DISTANCE)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Fluids are ignored, so water is not a wall; the result is the distance from origin to
        // the hit point.
        return hit.m_6662_() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY
                : origin.m_82554_(hit.m_82450_());
    }
}
