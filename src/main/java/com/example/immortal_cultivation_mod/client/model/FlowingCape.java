package com.example.immortal_cultivation_mod.client.model;

import net.minecraft.util.Mth;

/**
 * Shape of a cloak hanging from the shoulders, in model pixels. The cloth swings back with the
 * wearer's speed, trails sideways when the body turns, and ripples more the lower it hangs.
 */
public final class FlowingCape {
    /** Shoulder line the cloth hangs from. */
    private static final float SHOULDER_Y = 24.0F;
    /** Just behind the back of the body. */
    private static final float REST_Z = 2.4F;
    /** Largest swing back, in radians, reached at full motion. */
    private static final float MAX_LIFT = 1.15F;

    private FlowingCape() {
    }

    public record Point(float x, float y, float z) {
    }

    /**
     * Maps a cloth vertex at (x, y) to its place on the swinging cape. amount is 0..1, turn is
     * -1..1, time is in ticks.
     */
    public static Point sample(float x, float y, float amount, float turn, float time) {
        // Vertices at or above the shoulder get depth 0 and stay pinned to it.
        float depth = Math.max(0.0F, SHOULDER_Y - y);
        // Zero at the shoulder and strongest at the hem. At rest with depth 24 the amplitude is
        // 0.04 radians; at full motion it is 0.20.
        float ripple = Mth.m_14031_(time * 0.45F - depth * 0.32F) * (0.04F + amount * 0.16F) * (depth / SHOULDER_Y);
        // The 0.06 radian tilt keeps still cloth just off the back. At amount 1 the angle is about
        // 1.21 before ripple.
        float angle = 0.06F + amount * MAX_LIFT + ripple;
        float sway = turn * depth * 0.18F;
        float swing = Mth.m_14031_(time * 0.21F + x * 0.15F) * amount * depth * 0.03F;
        // Rotates the vertex about the shoulder line. At angle 0 it stays at (x, y, REST_Z).
        return new Point(
                x + sway + swing,
                SHOULDER_Y - depth * Mth.m_14089_(angle),
                REST_Z + depth * Mth.m_14031_(angle));
    }

    /** Per-wearer motion, eased so the cape follows speed and turning with some lag. */
    public static final class Motion {
        private double time;
        private float amount;
        private float turn;

        public Motion(double now) {
            this.time = now;
        }

        /** motion is blocks per tick (0..0.8), turnDegrees the body's yaw change this tick. */
        public void advance(double now, float motion, float turnDegrees) {
            // Clamped to 0..10 ticks, so a long pause or time stepping backwards cannot overshoot
            // or reverse the easing.
            double elapsed = Math.max(0.0D, Math.min(now - time, 10.0D));
            time = now;
            // One tick gives about 0.22 of the gap; ten ticks give about 0.92.
            float follow = (float) (1.0D - Math.exp(-elapsed * 0.25D));
            float targetAmount = Mth.m_14036_(motion / 0.8F, 0.0F, 1.0F);
            // Sign flipped so the cloth trails opposite the turn; 30 degrees in one tick saturates
            // it.
            float targetTurn = Mth.m_14036_(-turnDegrees / 30.0F, -1.0F, 1.0F);
            amount += (targetAmount - amount) * follow;
            turn += (targetTurn - turn) * follow;
        }

        public float amount() {
            return amount;
        }

        public float turn() {
            return turn;
        }
    }
}
