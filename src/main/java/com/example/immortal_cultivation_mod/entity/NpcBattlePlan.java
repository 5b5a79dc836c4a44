/*
 * Tracks one NPC's plan against a single opponent, turning each Situation snapshot into a
 * confidence score, a mode, a momentum rating and a tactical phase. begin must run before update
 * because phase timing counts from its tick, and failedEscape and escaped feed the counters that
 * gate DEATH_FRENZY. The spending helpers read the resulting mode, phase, experience and
 * personality.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.util.Mth;

public final class NpcBattlePlan {

    public enum Mode { NORMAL, SURVIVAL, DEATH_FRENZY }
    public enum Phase { OBSERVE, PROBE, COUNTER, PRESSURE, FINISH }
    public enum Momentum { DOMINATING, ADVANTAGE, EVEN, DISADVANTAGE, COLLAPSING }

    public record Situation(float health, float qi, int debuffs, int allies, int enemies,
                            int realmGap, float enemyHealth, float enemyQi, boolean opening,
                            boolean escapeRoute, boolean escapeAbility, boolean healing,
                            boolean defense, boolean trapped, float recentDamage,
                            boolean sparring) { }

    private UUID opponent;
    private long began;
    private long blockedSince = -1L;
    private long lastFailure = -1L;
    private long lastSafe = -1L;
    private int escapeFailures;
    private Mode mode = Mode.NORMAL;
    private Phase phase = Phase.OBSERVE;
    private Momentum momentum = Momentum.EVEN;
    private float confidence = 1.0F;
    private float experience;
    private String personality = "cautious";

    public void begin(UUID enemy, long now, int selfRealm, String personality) {
        // Repeating the same opponent is a no-op, so this can run every update without restarting
        // the phase clock; experience is realm over 13, clamped, so realm 6 gives about 0.46 and
        // realm 13 or more gives 1.0.
        if (enemy.equals(opponent)) return;
        reset();
        opponent = enemy;
        began = now;
        this.personality = personality;
        experience = Mth.m_14036_(selfRealm / 13.0F, 0.0F, 1.0F);
    }

    public void reset() {
        opponent = null;
        mode = Mode.NORMAL;
        phase = Phase.OBSERVE;
        momentum = Momentum.EVEN;
        confidence = 1.0F;
        lastSafe = -1L;
        lastFailure = -1L;
        blockedSince = -1L;
        escapeFailures = 0;
    }

    /** Counts at most one failed escape per 12 ticks. */
    public void failedEscape(long now) {
        // The first failure always counts; failures at ticks 100, 105 and 112 count as two.
        if (lastFailure < 0L || now - lastFailure >= 12L) {
            escapeFailures++;
            lastFailure = now;
        }
    }

    public void escaped(long now) {
        escapeFailures = 0;
        blockedSince = -1L;
        lastSafe = now;
    }

    /**
     * Restarts the phase clock so update falls back to OBSERVE for 20 ticks unless a finish or
     * pressure condition applies.
     */
    public void reassess(long now) {
        began = now;
        phase = Phase.OBSERVE;
    }

    public void update(Situation s, long now, int observations) {
        // Cautious and cowardly NPCs lose 0.12 of score and need 0.12 more health to avoid danger;
        // proud and aggressive ones gain 0.08. Health 0.5, qi 0.4 and an escape route against one
        // enemy give 0.2 + 0.06 + 0.22 = 0.48, or 0.36 when cautious; a lone enemy costs nothing.
        float caution = personality.equals("cautious") || personality.equals("cowardly")
                ? 0.12F : personality.equals("proud") || personality.equals("aggressive")
                ? -0.08F : 0.0F;
        float score = s.health() * 0.4F + s.qi() * 0.15F
                + (s.escapeRoute() ? 0.22F : 0.0F)
                + (s.escapeAbility() ? 0.30F : 0.0F)
                + (s.healing() ? 0.16F : 0.0F)
                + (s.defense() ? 0.08F : 0.0F)
                + Math.min(0.16F, s.allies() * 0.04F)
                - Math.max(0, s.enemies() - s.allies() - 1) * 0.07F
                - Math.max(0, s.realmGap()) * 0.045F
                - s.debuffs() * 0.04F
                - (s.trapped() ? 0.16F : 0.0F)
                - Math.min(0.32F, s.recentDamage() * 0.7F)
                - caution;
        confidence = Mth.m_14036_(score, 0.0F, 1.0F);

        boolean dangerous = s.health() < 0.24F + caution
                || s.qi() < 0.10F
                || (s.realmGap() >= 3 && s.allies() < s.enemies() + 1)
                || score < 0.28F
                || s.debuffs() >= 3
                || s.recentDamage() > 0.32F;
        boolean noRoute = !s.escapeRoute() && !s.escapeAbility() && !s.healing();
        // Keeps the tick when danger and no way out first held together; either lapsing clears it,
        // so only unbroken blocked stretches count.
        if (noRoute && dangerous) blockedSince = blockedSince < 0L ? now : blockedSince;
        else blockedSince = -1L;

        boolean critical = s.health() < 0.18F
                || (s.health() < 0.50F && (s.realmGap() >= 4
                || s.recentDamage() > 0.28F
                || s.trapped()));
        // Every condition must hold, including 60 blocked ticks and three counted failures, which
        // the 12-tick spacing spreads over at least 24 ticks.
        boolean hopeless = !s.sparring()
                && critical
                && score <= 0.12F
                && noRoute && blockedSince >= 0L && now - blockedSince >= 60L
                && escapeFailures >= 3;
        if (hopeless) mode = Mode.DEATH_FRENZY;
        else if (mode == Mode.DEATH_FRENZY && (s.escapeRoute() || s.escapeAbility()
                || s.healing() || !critical)) {
            // Any new way out drops the death frenzy back to survival mode.
            mode = Mode.SURVIVAL;
        } else if (mode != Mode.DEATH_FRENZY) {
            // Leaving SURVIVAL needs score above 0.52, health above 0.38 and qi above 0.18,
            // stricter than the danger test, so the mode does not flip back and forth.
            if (dangerous) mode = Mode.SURVIVAL;
            else if (mode == Mode.SURVIVAL && score > 0.52F
                    && s.health() > 0.38F && s.qi() > 0.18F) mode = Mode.NORMAL;
        }

        // Enemy qi is floored at 0.30. Health 0.8 against 0.4, qi 0.5, one enemy and no opening
        // give 0.26 + 0.04 = 0.30, which is ADVANTAGE.
        float advantage = (s.health() - s.enemyHealth()) * 0.65F
                + (s.qi() - Math.max(0.30F, s.enemyQi())) * 0.20F
                - s.realmGap() * 0.06F
                + (s.allies() - s.enemies() + 1) * 0.06F
                + (s.opening() ? 0.27F : 0.0F);
        momentum = advantage > 0.40F ? Momentum.DOMINATING
                : advantage > 0.15F ? Momentum.ADVANTAGE
                : advantage < -0.40F ? Momentum.COLLAPSING
                : advantage < -0.15F ? Momentum.DISADVANTAGE : Momentum.EVEN;

        // Ranges from 30 ticks for an aggressive novice to 220 for a fully experienced cautious
        // NPC; FINISH outranks PRESSURE, which outranks the time-based phases.
        long probeTime = (long) (60 + experience * 100
                + (personality.equals("cautious") ? 60 : personality.equals("aggressive") ? -30 : 0));
        phase = s.enemyHealth() <= 0.20F ? Phase.FINISH
                : s.opening() || (advantage > 0.15F && observations >= 3) ? Phase.PRESSURE
                : now - began < 20L ? Phase.OBSERVE
                : now - began < probeTime || observations < 3 ? Phase.PROBE : Phase.COUNTER;
    }

    public Mode mode() { return mode; }
    public Phase phase() { return phase; }
    public Momentum momentum() { return momentum; }
    public float confidence() { return confidence; }
    public int escapeFailures() { return escapeFailures; }
    public float experience() { return experience; }
    public boolean probing() { return phase == Phase.OBSERVE || phase == Phase.PROBE; }
    public boolean pressure() { return phase == Phase.PRESSURE || phase == Phase.FINISH; }
    public boolean frenzy() { return mode == Mode.DEATH_FRENZY; }
    public boolean loyal() { return personality.equals("gentle") || personality.equals("loyal"); }
    public boolean cunning() {
        return personality.equals("scholarly") || personality.equals("scheming")
                || personality.equals("wandering");
    }

    public float reserveFraction() {
        if (mode != Mode.NORMAL) return 0.0F;
        // Zero outside NORMAL, otherwise 0.12 to 0.33 of max qi; experience 0.5 with a cautious
        // temperament gives 0.265.
        return 0.12F + experience * 0.13F
                + (personality.equals("cautious") ? 0.08F : 0.0F);
    }

    /** Penalty for revealing a costly technique while still in normal mode. */
    public double revealPenalty(double costFraction, boolean revealed,
                                boolean emergency) {
        if (mode != Mode.NORMAL || emergency || revealed) return 0.0D;
        if (costFraction < 0.05D) return 0.0D;
        // A 0.20 cost while probing with experience 0.5 gives 45 × 1.5 × 1.0 = 67.5; costs under
        // 0.05 are free.
        double base = costFraction >= 0.18D ? 45.0D : 18.0D;
        double tacticalState = probing() ? 1.50D : pressure() ? 0.30D : 1.0D;
        double experienceSkill = 0.5D + experience;
        return base * tacticalState * experienceSkill;
    }

    /**
     * Frenzy, survival mode and emergencies may spend freely; otherwise the spend must keep
     * the qi reserve and stay small unless the plan is pressing.
     */
    public boolean canSpend(int cost, int qi, int maxQi, boolean emergency) {
        if (cost > qi) return false;
        if (frenzy() || mode == Mode.SURVIVAL || emergency || cost == 0) return true;
        // With 100 qi, 200 max and a 0.2 reserve the spend must leave 40, so cost is at most 60,
        // and under 40 unless pressing; a cost above current qi is refused even in frenzy.
        return qi - cost >= maxQi * reserveFraction() && (cost < qi * 0.40D || pressure());
    }
}
