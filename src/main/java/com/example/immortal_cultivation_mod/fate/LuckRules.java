package com.example.immortal_cultivation_mod.fate;

/**
 * The luck formulas. Luck runs from 0 to 100 and 50 is neutral: every 50 points above doubles
 * rare chances and halves misfortune, every 50 below does the opposite.
 */
public final class LuckRules {
    public static final int MIN = 0;
    public static final int MAX = 100;
    public static final int NEUTRAL = 50;

    private LuckRules() {}

    public static int clamp(int luck) {
        return Math.max(MIN, Math.min(MAX, luck));
    }

    /** The state key: cursed, unlucky, ordinary, fortunate or blessed. */
    public static String state(int luck) {
        int value = clamp(luck);
        // Bands: 0-10 cursed, 11-39 unlucky, 40-60 ordinary, 61-89 fortunate, 90-100 blessed.
        if (value <= 10) return "cursed";
        if (value < 40) return "unlucky";
        if (value <= 60) return "ordinary";
        if (value < 90) return "fortunate";
        return "blessed";
    }

    /** Factor on rare outcomes: 0.5 at luck 0, 1 at 50, 2 at 100. */
    public static double rareMultiplier(int luck) {
        // The exponent runs from -1 to 1. Luck 75, for example, gives 2^0.5, about 1.41.
        return Math.pow(2.0D, (clamp(luck) - NEUTRAL) / 50.0D);
    }

    public static double rareChance(double baseChance, int luck) {
        // Capped at 1, so a large base chance at high luck never passes certainty.
        return Math.max(0.0D, Math.min(1.0D, baseChance * rareMultiplier(luck)));
    }

    /** Chance per fate check of a new opportunity: 2% at luck 0, 4% at 50, 8% at 100. */
    public static double opportunityChance(int luck) {
        return rareChance(0.04D, luck);
    }

    /** Chance per fate check of a misfortune: 8% at luck 0, 4% at 50, 2% at 100. */
    public static double misfortuneChance(int luck) {
        // The multiplier is at least 0.5, so the result never exceeds 0.08.
        return Math.min(1.0D, 0.04D / rareMultiplier(luck));
    }

    /** The misfortune chance left while a misfortune ward is active. */
    public static double misfortuneWardChance(double baseChance) {
        return baseChance * 0.75D;
    }

    /** The misfortune chance left while avoidance is active; heavier misfortunes are harder to avoid. */
    public static double avoidanceChance(double misfortuneChance, int severity) {
        // Severity below 0 counts as 0 and above 2 counts as 2. A 4% chance at severity 1 leaves
        // 2%.
        double kept = switch (Math.max(0, Math.min(2, severity))) {
            case 0 -> 0.25D;
            case 1 -> 0.5D;
            default -> 0.75D;
        };
        return misfortuneChance * kept;
    }

    /** A lethal blow can be escaped only by a lucky victim clearly luckier than the attacker. */
    public static boolean rescueEligible(int protectedLuck, int attackerLuck) {
        // A victim at 80 qualifies against an attacker at 65 but not against one at 66.
        return clamp(protectedLuck) >= 70 && clamp(protectedLuck) - clamp(attackerLuck) >= 15;
    }

    /**
     * Luck a theft takes: a fifth of the target's luck above 50 plus a tenth of its lead over the
     * thief, at most 10 (15 from a boss) and never past the thief's ceiling; 0 from an unlucky target.
     */
    public static int theftAmount(int thiefLuck, int targetLuck, boolean boss) {
        int thief = clamp(thiefLuck), target = clamp(targetLuck);
        if (target <= NEUTRAL) {
            return 0;
        }
        // Thief 40, target 90: 40/5 = 8 plus 50/10 = 5 gives 13. That becomes 10, or stays 13 from
        // a boss.
        int amount = (target - NEUTRAL) / 5 + Math.max(0, target - thief) / 10;
        // A thief at 95 can take at most 5, and a thief at 100 takes nothing.
        return Math.max(0, Math.min(Math.min(boss ? 15 : 10, MAX - thief), Math.min(amount, target)));
    }

    /** Karma a theft adds: twice the luck taken, plus 10 for robbing the blessed (90 or more). */
    public static int theftKarma(int amount, int targetLuckBefore) {
        // Taking 10 from a target at 92 adds 30 karma.
        return Math.max(0, amount) * 2 + (targetLuckBefore >= 90 ? 10 : 0);
    }
}
