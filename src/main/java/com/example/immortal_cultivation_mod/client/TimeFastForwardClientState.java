package com.example.immortal_cultivation_mod.client;

import net.minecraft.client.Minecraft;

/** Keeps time-skip visuals biased toward the server-authored clock without turning rendering into a simulation. */
public final class TimeFastForwardClientState {
    /**
     * A full day is 24000 ticks; at 20 ticks per second a game tick is 50 ms.
     */
    private static final double DAY_TICKS = 24_000.0D;
    private static final double NANOS_PER_GAME_TICK = 50_000_000.0D;
    /** Preserve long GPU stalls as a movie pause instead of replaying dozens of skipped simulation ticks at once. */
    private static final double MAX_FRAME_TICKS = 2.0D;
    /** Reaches the server clock quickly while leaving a short, C1 velocity filter between packet bursts. */
    private static final double POSITION_RESPONSE = 7.0D;
    private static final double VELOCITY_RESPONSE = 18.0D;
    /** Larger differences are intentional teleports; keep them authoritative rather than animating backward. */
    private static final double HARD_RESET_DISTANCE = 48_000.0D;
    /**
     * Step 10 maps to trail multiplier 1; step 30 gives 3, capped at 5.
     */
    private static final int BASE_STEP_TICKS = 10;
    private static final int MAX_SPEED_MULTIPLIER = 5;
    /**
     * An active state with no packet for one second is treated as ended and starts fading.
     */
    private static final long PACKET_TIMEOUT_NANOS = 1_000_000_000L;
    /** Fade slowly enough that the end of an acceleration reads as a cause, not as a rendering error. */
    private static final long TRAIL_FADE_NANOS = 1_800_000_000L;
    private static final Object VISUAL_CLOCK_LOCK = new Object();

    private static volatile boolean active;
    private static volatile int stepTicks;
    private static volatile long lastPacketNanos;
    private static volatile float fadeStartMultiplier;
    private static volatile long fadeStartNanos;

    private static long packetDayTime;
    private static long packetAnchorNanos;
    private static boolean hasPacketAnchor;
    private static double visualDayTime = Double.NaN;
    private static double visualVelocity = 1.0D;
    private static long lastVisualNanos;

    private TimeFastForwardClientState() {
    }

    /**
     * Called per server packet; the volatile fields are read without the lock, while the packet
     * anchor is written under it together.
     */
    public static void accept(long dayTime, int step, boolean isActive) {
        long now = System.nanoTime();
        float currentTrail = trailLengthMultiplier(now);
        if (isActive) {
            stepTicks = Math.max(1, step);
            lastPacketNanos = now;
            fadeStartMultiplier = 0.0F;
            fadeStartNanos = 0L;
            active = true;
        } else {
            active = false;
            stepTicks = 0;
            lastPacketNanos = 0L;
            // Starts the fade from the current trail length so an end packet does not cut the
            // trail.
            fadeStartMultiplier = currentTrail;
            fadeStartNanos = now;
        }

        synchronized (VISUAL_CLOCK_LOCK) {
            packetDayTime = dayTime;
            packetAnchorNanos = now;
            hasPacketAnchor = true;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_104746_(dayTime);
        }
    }

    public static boolean isActive() {
        return active && System.nanoTime() - lastPacketNanos < PACKET_TIMEOUT_NANOS;
    }

    public static float trailLengthMultiplier() {
        return trailLengthMultiplier(System.nanoTime());
    }

    public static float interpolatedTimeOfDay(long dayTime, float partialTick) {
        long now = System.nanoTime();
        boolean activeNow = isActiveAt(now);
        double rawTarget = dayTime + partialTick;
        synchronized (VISUAL_CLOCK_LOCK) {
            // When a movie speed ends, keep easing from its velocity and official time instead of snapping
            // back to real third-person time. A following movie first predicts forward from its last heartbeat,
            // then slews toward the newly authored sample through the same continuous velocity filter.
            double targetVelocity = activeNow ? Math.max(1, stepTicks) : 1.0D;
            double targetTime = rawTarget;
            if (activeNow && hasPacketAnchor) {
                // Predicts forward from the last packet at the step rate; e.g. step 20 and 0.5 s
                // since the packet gives packetDayTime + 200.
                double packetAgeTicks = Math.max(0.0D, (now - packetAnchorNanos) / NANOS_PER_GAME_TICK);
                targetTime = packetDayTime + packetAgeTicks * targetVelocity;
            }
            if (Double.isNaN(visualDayTime) || Math.abs(targetTime - visualDayTime) > HARD_RESET_DISTANCE) {
                visualDayTime = targetTime;
                visualVelocity = targetVelocity;
                lastVisualNanos = now;
                return wrapDayTime(visualDayTime);
            }

            long elapsedNanos = Math.max(0L, now - lastVisualNanos);
            // Capping elapsed time at 2 ticks keeps one long frame from jumping the clock.
            double elapsedTicks = Math.min(MAX_FRAME_TICKS, elapsedNanos / NANOS_PER_GAME_TICK);
            double elapsedSeconds = elapsedTicks / 20.0D;
            lastVisualNanos = now;
            if (elapsedTicks > 0.0D) {
                // Exponential blends keep smoothing independent of frame rate.
                double velocityBlend = 1.0D - Math.exp(-VELOCITY_RESPONSE * elapsedSeconds);
                visualVelocity += (targetVelocity - visualVelocity) * velocityBlend;
                visualDayTime += visualVelocity * elapsedTicks;
                double positionBlend = 1.0D - Math.exp(-POSITION_RESPONSE * elapsedSeconds);
                visualDayTime += (targetTime - visualDayTime) * positionBlend;
            }
            return wrapDayTime(visualDayTime);
        }
    }

    private static boolean isActiveAt(long now) {
        return active && now - lastPacketNanos < PACKET_TIMEOUT_NANOS;
    }

    private static float wrapDayTime(double dayTime) {
        // Java % keeps the sign, so negatives are shifted into 0..24000.
        double wrapped = dayTime % DAY_TICKS;
        if (wrapped < 0.0D) wrapped += DAY_TICKS;
        return (float) wrapped;
    }

    private static float trailLengthMultiplier(long now) {
        if (active) {
            float multiplier = speedMultiplier(stepTicks);
            long packetAge = now - lastPacketNanos;
            if (packetAge < PACKET_TIMEOUT_NANOS) return multiplier;
            return fade(multiplier, packetAge - PACKET_TIMEOUT_NANOS);
        }

        if (fadeStartNanos == 0L || fadeStartMultiplier <= 0.0F) return 0.0F;
        return fade(fadeStartMultiplier, now - fadeStartNanos);
    }

    private static float speedMultiplier(int step) {
        // Steps of 1 or less are normal speed and have no trail.
        if (step <= 1) return 0.0F;
        return Math.min(MAX_SPEED_MULTIPLIER, step / (float) BASE_STEP_TICKS);
    }

    private static float fade(float startMultiplier, long elapsedNanos) {
        float progress = Math.max(
                0.0F,
                Math.min(1.0F, elapsedNanos / (float) TRAIL_FADE_NANOS)
        );
        // The curve has zero speed at both ends: full strength does not lurch into fading and the trail does not stop abruptly.
        float smoothProgress = progress * progress * (3.0F - 2.0F * progress);
        return startMultiplier * (1.0F - smoothProgress);
    }
}
