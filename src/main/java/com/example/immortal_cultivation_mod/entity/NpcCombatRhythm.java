package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

/**
 * Melee timing of an NPC: a landed strike opens a follow-up window on the same target, the third
 * strike of a chain is the finisher, and a miss or a finished chain leaves a short recovery.
 */
final class NpcCombatRhythm {
    static final long FOLLOW_DELAY = 6L;
    static final long FOLLOW_WINDOW = 20L;
    static final long MISS_RECOVERY = 10L;
    static final long FINISHER_RECOVERY = 16L;
    static final int CHAIN_LENGTH = 3;

    private UUID target;
    private int chain;
    /**
     * Long.MIN_VALUE marks that nothing has struck yet; adding FOLLOW_DELAY or FOLLOW_WINDOW to it
     * cannot overflow.
     */
    private long lastStrike = Long.MIN_VALUE;
    private long recoverUntil;

    void reset() {
        target = null;
        chain = 0;
        lastStrike = Long.MIN_VALUE;
        recoverUntil = 0L;
    }

    boolean recovering(long now) {
        return now < recoverUntil;
    }

    /** True while the follow-up window of the last landed strike on this target is open. */
    boolean follows(UUID enemy, long now) {
        return chain > 0 && enemy != null && enemy.equals(target) && !recovering(now)
                && now >= lastStrike + FOLLOW_DELAY && now <= lastStrike + FOLLOW_WINDOW;
    }

    boolean finisher(UUID enemy, long now) {
        // The chain counts landed hits, so the finisher is offered at chain 2 when CHAIN_LENGTH is
        // 3.
        return chain == CHAIN_LENGTH - 1 && follows(enemy, now);
    }

    void strike(UUID enemy, long now, boolean hit) {
        if (!hit) {
            chain = 0;
            recoverUntil = now + MISS_RECOVERY;
        } else if (chain > 0 && enemy.equals(target) && now <= lastStrike + FOLLOW_WINDOW) {
            chain++;
        } else {
            chain = 1;
        }
        target = enemy;
        lastStrike = now;
        // The third landed hit ends the chain and sets the longer recovery.
        if (chain >= CHAIN_LENGTH) {
            chain = 0;
            recoverUntil = now + FINISHER_RECOVERY;
        }
    }
}
