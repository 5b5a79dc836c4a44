package com.example.immortal_cultivation_mod.combat;

/**
 * One decaying feedback impulse (camera shake, FOV kick, flash): a new trigger restarts the
 * envelope instead of adding to it, and triggers closer together than MIN_GAP_TICKS are refused.
 */
public final class CombatFeedbackTiming {
    public static final long MIN_GAP_TICKS = 4L;
    public static final double TIME_CONSTANT = 3.0D;
    private static final long NEVER = Long.MIN_VALUE;

    private long start = NEVER;

    public void clear() {
        start = NEVER;
    }

    /** Restarts the impulse at this game time; false while the last one is too recent. */
    public boolean trigger(long time) {
        // Example: started at 100, a trigger at 103 is refused and one at 104 is accepted. A time
        // before the start is always accepted.
        if (start != NEVER && time >= start && time - start < MIN_GAP_TICKS) {
            return false;
        }
        start = time;
        return true;
    }

    /** Ticks since the last trigger (with the partial tick); infinite when never triggered. */
    public double age(long time, double partial) {
        // Example: started at 100, at time 102 with partial 0.5 the age is 2.5.
        return start == NEVER ? Double.POSITIVE_INFINITY : (double) (time - start) + partial;
    }

    /** The envelope now: 1 at the trigger, falling off with TIME_CONSTANT. */
    public float value(long time, double partial) {
        // With TIME_CONSTANT 3, age 3 gives exp(-1) ≈ 0.37.
        return decay(age(time, partial), TIME_CONSTANT);
    }

    /** exp(-age / timeConstant), 0 before the start, after it has faded below 0.001, or when not finite. */
    public static float decay(double age, double timeConstant) {
        // NaN fails both comparisons, so a NaN age or time constant gives 0.
        if (!(age >= 0.0D) || !(timeConstant > 0.0D) || Double.isInfinite(age)) {
            return 0.0F;
        }
        double value = Math.exp(-age / timeConstant);
        // The cutoff falls at an age of about 6.9 time constants, which is about 20.7 ticks for 3.
        return value < 0.001D ? 0.0F : (float) value;
    }

    /** Full weight at distance 0, falling off quadratically to nothing at the radius. */
    public static float distanceWeight(double distance, double radius) {
        if (!Double.isFinite(distance) || !(radius > 0.0D)) {
            return 0.0F;
        }
        // A negative distance counts as 0. Example: distance 5 with radius 10 gives (1 - 0.5)² =
        // 0.25.
        double t = Math.max(0.0D, distance) / radius;
        if (t >= 1.0D) {
            return 0.0F;
        }
        double weight = 1.0D - t;
        return (float) (weight * weight);
    }
}
