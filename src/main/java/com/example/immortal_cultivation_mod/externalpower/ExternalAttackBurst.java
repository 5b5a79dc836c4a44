package com.example.immortal_cultivation_mod.externalpower;

import java.util.UUID;

/** Hits from one source on one target close enough in time to count as one burst. */
public record ExternalAttackBurst(long firstTick, long lastTick, int hits, double totalDamage) {
    public record Key(ExternalAttackProfile.Key attack, UUID attacker, UUID direct) {}

    /** Adds a hit to the burst, or starts a new one when the last hit lies more than window ticks back. */
    public static ExternalAttackBurst observe(ExternalAttackBurst previous, long tick, double damage, int window) {
        double amount = Double.isFinite(damage) ? Math.max(0.0D, damage) : 0.0D;
        // A tick earlier than the last hit starts a fresh burst. A gap of exactly window ticks
        // still joins the burst.
        if (previous == null || tick < previous.lastTick || tick - previous.lastTick > window) {
            return new ExternalAttackBurst(tick, tick, 1, amount);
        }
        return new ExternalAttackBurst(previous.firstTick, tick, previous.hits + 1, previous.totalDamage + amount);
    }

    /** Hits per second over the burst, counting at least one second. */
    public double hitsPerSecond() {
        // 20 ticks make a second. Five hits within 10 ticks give 5 * 20 / 20 = 5, not 10.
        return hits * 20.0D / Math.max(20L, lastTick - firstTick + 1L);
    }
}
