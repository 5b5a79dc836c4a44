package com.example.immortal_cultivation_mod.spiritual;

/**
 * Factors for spiritual sense: how easily each kind of target is sensed, how much each way of
 * hiding raises concealment (below 1 exposes), and the realm and luck adjustments.
 */
public final class SpiritualSenseMultipliers {
    /**
     * Above 1 a kind of target is easier to sense, below 1 harder. FORMATION_NODE at 0.6 is the
     * hardest.
     */
    public enum DetectionTarget {
        NORMAL_LIVING(1.2D),
        HOSTILE(1.0D),
        CULTIVATOR(0.9D),
        SOUL(0.8D),
        DROPPED_TREASURE(1.0D),
        FORMATION(0.85D),
        FORMATION_NODE(0.6D),
        SPIRIT_VEIN(1.1D),
        SPIRITUAL_TREASURE_BLOCK(0.9D);

        private final double multiplier;

        DetectionTarget(double multiplier) {
            this.multiplier = multiplier;
        }
    }

    /**
     * ACTIVELY_USING_QI and EXPOSED_BY_ACTION are the only entries below 1.
     */
    public enum HidingSource {
        INVISIBLE(1.6D),
        SNEAKING(1.25D),
        UNDER_COVER(1.15D),
        IN_WATER(1.1D),
        DISGUISE_MASK(1.5D),
        MUFFLE_TALISMAN(1.4D),
        ACTIVELY_USING_QI(0.6D),
        EXPOSED_BY_ACTION(0.75D);

        private final double multiplier;

        HidingSource(double multiplier) {
            this.multiplier = multiplier;
        }
    }

    private SpiritualSenseMultipliers() {}

    public static double detection(DetectionTarget target) {
        return target.multiplier;
    }

    public static double hiding(HidingSource source) {
        return source.multiplier;
    }

    /** base to the power of the stage difference, kept within 0.25 and 4. */
    public static double realmMultiplier(int stageDifference, double base) {
        // Base 1.5 with difference 2 gives 2.25. Difference 4 gives 5.06, capped to 4. Difference
        // -4 gives 0.198, raised to 0.25. Difference 0 always gives 1.
        return Math.max(0.25D, Math.min(4.0D, Math.pow(base, stageDifference)));
    }

    /** 0.8 at luck 0, 1 at 50, 1.2 at 100. */
    public static double luckMultiplier(int luck) {
        // Luck is clamped to 0..100 first, so 150 counts as 100. Each point is worth 0.004, so
        // luck 75 gives 1.1.
        return 1.0D + (Math.max(0, Math.min(100, luck)) - 50) * 0.004D;
    }
}
