package com.example.immortal_cultivation_mod.externalpower;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the evidence of a hit into a power tier. Damage is scored on a doubling scale (4 damage is
 * tier 0, 8 tier 1, 16 tier 2 ... as realm health roughly doubles per realm); the attacker's health
 * and attack damage, the explosion's size and the burst it belongs to raise the score. Each attack
 * kind keeps a running average, so repeated hits settle on a steadier tier with more confidence.
 */
public final class ExternalAttackAnalyzer {
    private static final int MAX_KINDS = 1024;
    private static final int MAX_TIER = 9;

    private final Map<ExternalAttackProfile.Key, History> history = new LinkedHashMap<>();

    private static final class History {
        int count;
        double averageScore;
    }

    public synchronized ExternalAttackProfile.Estimate analyze(ExternalAttackProfile.Observation observation,
            ExternalPowerConfig.Settings config) {
        ExternalAttackProfile.Traits traits = observation.traits();
        double raw = finite(observation.rawDamage());
        // Part of the rest of a burst counts, so many small fast hits weigh like a bigger one.
        double burst = finite(observation.burstDamage());
        // Counts 35% of the burst damage beyond this hit, and never less than the hit itself.
        // Example: raw 4 with burst 24 gives 4 + 20 * 0.35 = 11.
        double effective = Math.max(raw, raw + Math.max(0.0D, burst - raw) * 0.35D);
        // 4 damage scores 0 and 8 scores 1. Anything at or below 4 damage floors at -2, so weak
        // hits can go negative before the tier clamp.
        double score = log2(Math.max(1.0D, effective) / 4.0D);
        int evidence = 0;

        double health = finite(observation.attackerMaxHealth());
        double attack = finite(observation.attackerAttackDamage());
        if (health > 0.0D || attack > 0.0D) {
            double attackerScore = Math.max(log2(Math.max(1.0D, health) / 20.0D), log2(Math.max(1.0D, attack) / 4.0D));
            // Only 30% of the score follows the attacker, and it can only raise the score, never
            // lower it.
            score = score * 0.7D + Math.max(score, attackerScore) * 0.3D;
            evidence++;
        }
        double radius = Math.max(observation.explosionRadius(), observation.observedBlockRadius());
        if (radius > 0.0D) {
            // A radius of 3 scores 1 and a radius of 6 scores 2.5. A larger blast can lift the
            // score but never lower it.
            score = Math.max(score, log2(radius / 3.0D) * 1.5D + 1.0D);
            evidence++;
        }
        if (observation.burstHits() > 1) {
            evidence++;
        }

        double penetration = (traits.bypassArmor() ? 0.5D : 0.0D)
                + (traits.bypassEffects() ? 0.5D : 0.0D)
                + (traits.bypassEnchantments() ? 0.5D : 0.0D)
                + (traits.bypassInvulnerability() ? 1.5D : 0.0D)
                + (traits.magic() ? 0.25D : 0.0D)
                + (traits.specialKill() ? 3.0D : 0.0D);

        // Removing and re-inserting moves the kind to the end of insertion order, so the eviction
        // below drops the least recently seen kind.
        History seen = history.remove(observation.key());
        if (seen == null) {
            seen = new History();
            // Seeding with the first score makes the first update leave the average exactly at
            // that score.
            seen.averageScore = score;
        }
        seen.count++;
        // Capping the divisor at 8 turns this into a moving average from the eighth hit on, where
        // each new score weighs 1/8.
        seen.averageScore += (score - seen.averageScore) / Math.min(seen.count, 8);
        history.put(observation.key(), seen);
        if (history.size() > MAX_KINDS) {
            history.remove(history.keySet().iterator().next());
        }
        // Below three hits the average is not trusted, so the current score stands alone.
        double settled = seen.count >= 3 ? (score + seen.averageScore) / 2.0D : score;

        int tier = (int) Math.round(Math.max(0.0D, settled));
        if (traits.specialKill()) {
            tier = MAX_TIER;
        }
        tier = Math.max(0, Math.min(MAX_TIER, tier));
        // The penetration tier may exceed MAX_TIER by up to 3.
        int penetrationTier = Math.min(MAX_TIER + 3, tier + (int) Math.ceil(penetration));
        // Example: five or more hits and three kinds of evidence give 0.3 + 0.4 + 0.3 = 1.0.
        double confidence = Math.min(1.0D, 0.3D + 0.08D * Math.min(seen.count, 5) + 0.1D * evidence);
        return new ExternalAttackProfile.Estimate(score, penetration, tier, penetrationTier, confidence);
    }

    public synchronized void clear() {
        history.clear();
    }

    private static double finite(double value) {
        // NaN, infinities and negatives all become 0.
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0D);
    }
}
