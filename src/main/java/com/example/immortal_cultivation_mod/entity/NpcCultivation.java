/*
 * Runs autonomous cultivation for non-mortal NPCs as a small state machine kept in the
 * "AutonomousCultivation" tag of the NPC's cultivation profile. On each call, tick counts down the
 * quiet and rest timers, asks blocker for a reason to stop, and then either interrupts or advances
 * one of three states: resting (0), meditating (1) or breakthrough channelling (2). While
 * meditating, progress and Qi rise every 20 ticks. Once the progress, Qi and 0.8 ratio checks
 * pass, a 200-tick channel starts and ends in finish, which rolls against the luck-based fail
 * chance. onHurt and interrupt reset the state from outside, and debugLines reads the same tags.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.fate.LuckSystem;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.PathfinderMob;

public final class NpcCultivation {
    static final String TRAINING = "AutonomousCultivation";
    /**
     * Values stored under "State". Resting is 0 and has no constant, and debugLines shows any
     * other unknown value as resting.
     */
    static final int MEDITATING = 1;
    static final int BREAKTHROUGH = 2;

    /**
     * A meditation session lasts SESSION_TICKS. Breakthrough channelling lasts CHANNEL_TICKS
     * before finish runs.
     */
    static final int SESSION_TICKS = 1200;
    static final int CHANNEL_TICKS = 200;
    private NpcCultivation() {}

    /**
     * Checks run in a fixed order and the first match is returned, so only the earliest reason is
     * ever reported. An empty string means nothing blocks, and tick, the goal and debugLines all
     * treat it as permission to cultivate. Mobs that are not a CultivationNpc, or that have the
     * "fanren" archetype, report "mortal".
     */
    public static String blocker(PathfinderMob mob) {
        if (!(mob instanceof CultivationNpc npc) || "fanren".equals(npc.npcArchetype())) return "mortal";
        if (!mob.m_6084_()) return "dead";
        if (mob.m_21525_()) return "ai_disabled";
        if ((mob.m_5448_() != null && mob.m_5448_().m_6084_())
            || NpcProfile.isSparring(mob)) return "combat";
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        if (profile.m_128403_("InteractingPlayer")) return "interacting";
        if (profile.m_128403_("FollowingPlayer")) return "following";
        // An NPC told to stay reports "returning" while the m_20275_ result to its stored
        // StayX/Y/Z point exceeds 2.25.
        if (profile.m_128471_("StayHere") && mob.m_20275_(profile.m_128459_("StayX"),
            profile.m_128459_("StayY"), profile.m_128459_("StayZ")) > 2.25D)
            return "returning";
        CompoundTag training = profile.m_128469_(TRAINING);
        // onHurt sets QuietTicks to 200, which keeps "recent_damage" in place after f_20916_ has
        // dropped to 0.
        if (mob.f_20916_ > 0 || training.m_128451_("QuietTicks") > 0) return "recent_damage";
        if (!mob.m_20096_() || mob.m_20072_() || mob.m_20077_() || mob.m_6060_() || mob.m_20159_()
            || NpcSpellcasting.hasFlightEffect(mob)) return "unsafe_ground";
        if (npc.npcCastingTicks() > 0 || mob.m_21023_(ModEffects.QI_GATHERING.get())) return "casting";
        if (mob.m_21023_(ModEffects.DAZE.get()) || mob.m_21023_(ModEffects.DINGSHEN.get())
            || mob.m_21023_(ModEffects.FROZEN.get()) || mob.m_21023_(ModEffects.SPIRIT_SEAL.get()))
            return "controlled";
        String realm = profile.m_128461_("Realm");
        if (CultivationLevels.isMortal(realm)) return "mortal";
        // A null next stage means there is no realm to break through to.
        if (CultivationLevels.getNextStage(realm) == null) return "highest_realm";
        if (!CultivationMethods.canGainProgress(profile.m_128461_("Method"), realm))
            return "method_limit";
        return "";
    }

    /**
     * Runs only on the server. It works on the training tag in place, so every change persists
     * with the profile.
     */
    public static void tick(PathfinderMob mob) {
        if (mob.m_9236_().f_46443_ || !(mob instanceof CultivationNpc npc)
            || "fanren".equals(npc.npcArchetype())) return;
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        // The first call creates the tag with a rest of 200 to 600 ticks taken from the UUID hash,
        // which staggers NPCs. floorMod keeps negative hashes in range: a hash of -1 gives 400, so
        // the rest is 600.
        if (!profile.m_128441_(TRAINING)) {
            CompoundTag training = new CompoundTag();
            training.m_128405_("RestTicks", 200 + Math.floorMod(mob.m_20148_().hashCode(), 401));
            profile.m_128365_(TRAINING, training);
        }
        CompoundTag t = profile.m_128469_(TRAINING);
        // Timers count down before the blocker check, so quiet and rest periods still expire while
        // the NPC is blocked.
        if (t.m_128451_("QuietTicks") > 0) t.m_128405_("QuietTicks", t.m_128451_("QuietTicks") - 1);
        if (t.m_128451_("RestTicks") > 0) t.m_128405_("RestTicks", t.m_128451_("RestTicks") - 1);
        String blocked = blocker(mob);
        if (!blocked.isEmpty()) {
            // interrupt drops the state to 0, and it only extends RestTicks if a session was
            // actually running.
            interrupt(mob, blocked);
            return;
        }
        int state = t.m_128451_("State");
        // Re-syncs the NPC's cached state from the tag, which covers values loaded from saved
        // data.
        npc.setNpcCultivationState(state);
        if (state == 0) {
            // Meditation starts only when the rest timer reaches 0.
            if (t.m_128451_("RestTicks") > 0) return;
            setState(npc, t, MEDITATING, SESSION_TICKS);
            state = MEDITATING;
        }
        mob.m_21573_().m_26573_();
        // Zeroes both horizontal motion components and keeps f_82480_ of the current motion.
        mob.m_20334_(0.0D, mob.m_20184_().f_82480_, 0.0D);
        String realm = profile.m_128461_("Realm");
        long needed = CultivationLevels.getTotalQiNeeded(realm);
        if (state == BREAKTHROUGH) {
            // The channel is abandoned if the realm changed since AttemptRealm was recorded, or if
            // progress fell below the threshold.
            if (!realm.equals(t.m_128461_("AttemptRealm"))
                || profile.m_128454_("CultivationProgress") < needed) {
                interrupt(mob, "realm_changed");
                return;
            }
            int remaining = t.m_128451_("Ticks") - 1;
            t.m_128405_("Ticks", remaining);
            if (remaining <= 0) finish(mob, npc, profile, t, realm, needed);
            return;
        }
        if (mob.f_19797_ % 20 == 0) {
            double gain = NpcProfile.autonomousProgressPerSecond(profile);
            // The fractional carry makes small rates add up. With a gain of 0.3 and a stored
            // Fraction of 0.8, amount is 1.1, so 1 is added and 0.1 is kept. Progress never passes
            // needed: at 95 of 100 with whole 10, only 5 is added. A negative stored progress
            // counts as 0.
            double amount = gain + t.m_128459_("Fraction");
            long whole = (long) amount;
            long current = Math.max(0, profile.m_128454_("CultivationProgress"));
            if (current < needed)
                profile.m_128356_("CultivationProgress", current + Math.min(whole, needed - current));
            t.m_128347_("Fraction", amount - whole);
            t.m_128347_("ProgressPerSecond", gain);
            // Qi regains 1% of MaxQi with integer division, at least 1, capped at MaxQi. MaxQi 250
            // gives +2, and MaxQi 50 gives +1.
            int cap = profile.m_128451_("MaxQi");
            profile.m_128405_("Qi", (int) Math.min(cap,
                profile.m_128451_("Qi") + Math.max(1L, cap / 100L)));
            mob.m_5634_(mob.m_21233_() * 0.005F);
        }
        // Entering a breakthrough records the current realm and costs a fifth of MaxQi, at least
        // 1. With MaxQi 250, Qi drops by 50.
        if (profile.m_128454_("CultivationProgress") >= needed
            && profile.m_128451_("Qi") >= profile.m_128451_("MaxQi") * 0.9D
            && mob.m_21223_() >= mob.m_21233_() * 0.8F) {
            t.m_128359_("AttemptRealm", realm);
            profile.m_128405_("Qi", Math.max(0, profile.m_128451_("Qi")
                - Math.max(1, profile.m_128451_("MaxQi") / 5)));
            setState(npc, t, BREAKTHROUGH, CHANNEL_TICKS);
            return;
        }
        // When a session runs out without a breakthrough, the NPC rests for 400 to 800 ticks from
        // the same hash.
        int remaining = t.m_128451_("Ticks") - 1;
        t.m_128405_("Ticks", remaining);
        if (remaining <= 0) {
            setState(npc, t, 0, 0);
            t.m_128405_("RestTicks", 400 + Math.floorMod(mob.m_20148_().hashCode(), 401));
        }
    }

    /**
     * The success chance is 1 minus the realm's luck-based fail chance. With fail 0.25, a roll of
     * 0.6 beats 0.75 and succeeds. Luck, chance, roll and game time are stored for debugLines.
     */
    private static void finish(
        PathfinderMob mob, CultivationNpc npc, CompoundTag profile, CompoundTag t, String realm,
        long needed
    ) {
        int luck = LuckSystem.luck(mob);
        double fail = CultivationLevels.getBreakthroughFailChance(luck, realm);
        double success = 1.0D - fail;
        double roll = mob.m_217043_().m_188500_();
        t.m_128405_("Attempts", t.m_128451_("Attempts") + 1);
        t.m_128405_("LastLuck", luck);
        t.m_128347_("LastChance", success);
        t.m_128347_("LastRoll", roll);
        t.m_128356_("LastAttemptTick", mob.m_9236_().m_46467_());
        // Because of short-circuit evaluation, completeAutonomousBreakthrough is only called when
        // the roll passes. If it returns false, the attempt counts as failed.
        boolean breakthrough = roll < success
            && NpcProfile.completeAutonomousBreakthrough(mob, realm);
        t.m_128359_("LastOutcome", breakthrough ? "success" : "failed");
        if (breakthrough) {
            t.m_128405_("Successes", t.m_128451_("Successes") + 1);
            // Leftover carry is dropped so it does not count toward the new realm.
            t.m_128347_("Fraction", 0.0D);
            LuckSystem.change(mob, 3);
            if (mob.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_123810_, mob.m_20185_(),
                    mob.m_20186_() + 1.0D, mob.m_20189_(), 48, 0.6D, 0.8D, 0.6D, 0.06D);
                level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12275_,
                    SoundSource.NEUTRAL, 0.8F, 0.8F);

                Component message =
                    Component.m_237110_("npc.immortal_cultivation_mod.cultivation.breakthrough",
                        mob.m_5446_(), CultivationLevels.displayName(
                            profile.m_128461_("Realm")));
                for (ServerPlayer player : level.m_6907_()) {
                    // Only players whose m_20280_ value is within 24*24 = 576 receive the message.
                    if (player.m_20280_(mob) <= 24.0D * 24.0D) player.m_5661_(
                        message, false);
                }
            }
        } else {
            // A failure costs a tenth of the threshold, at least 1, and never goes below 0. With
            // needed 1000, progress drops by 100.
            profile.m_128356_("CultivationProgress",
                Math.max(0, profile.m_128454_("CultivationProgress") - Math.max(1L, needed / 10L)));
            if (mob.m_9236_() instanceof ServerLevel level)
                level.m_8767_(ParticleTypes.f_123762_, mob.m_20185_(), mob.m_20186_() + 0.8D,
                    mob.m_20189_(), 12, 0.3D, 0.4D, 0.3D, 0.015D);
        }
        // Both outcomes return to resting: 1200 ticks after success, 2400 after failure.
        setState(npc, t, 0, 0);
        t.m_128405_("RestTicks", breakthrough ? 1200 : 2400);
    }

    /**
     * interrupt runs first. Then QuietTicks is set to 200, which blocker reports as
     * "recent_damage" until tick counts it down.
     */
    public static void onHurt(PathfinderMob mob) {
        if (mob.m_9236_().f_46443_) return;
        interrupt(mob, "recent_damage");
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        // The tag is stored first, as tick does, so QuietTicks is written into the profile's own
        // entry.
        if (!profile.m_128441_(TRAINING))
            profile.m_128365_(TRAINING, new CompoundTag());
        profile.m_128469_(TRAINING).m_128405_("QuietTicks", 200);
    }

    /**
     * The reason is recorded and the rest extended only if a session was running. Repeated
     * blockers while resting therefore keep LastOutcome unchanged. Rest becomes at least 1200
     * after a channel or 200 after meditation, and an existing longer rest is never shortened.
     */
    public static void interrupt(PathfinderMob mob, String reason) {
        if (mob.m_9236_().f_46443_ || !(mob instanceof CultivationNpc npc)) return;
        CompoundTag t = NpcProfile.cultivationProfile(mob).m_128469_(TRAINING);
        int state = t.m_128451_("State");
        if (state != 0) {
            t.m_128359_("LastOutcome", reason);
            t.m_128405_("RestTicks", Math.max(t.m_128451_("RestTicks"),
                state == BREAKTHROUGH ? 1200 : 200));
        }
        setState(npc, t, 0, 0);
    }

    /**
     * Writes the state to both the tag and the NPC, so NpcCultivationGoal sees the change at once.
     */
    private static void setState(
        CultivationNpc npc, CompoundTag training, int state, int ticks
    ) {
        training.m_128405_("State", state);
        training.m_128405_("Ticks", ticks);
        npc.setNpcCultivationState(state);
    }

    public static List<Component> debugLines(PathfinderMob mob) {
        CompoundTag profile = NpcProfile.cultivationProfile(mob);
        CompoundTag t = profile.m_128469_(TRAINING);
        String blocker = blocker(mob);
        // The status becomes a translation key suffix, so every blocker string needs a matching
        // "cultivation." key.
        String status = !blocker.isEmpty() ? blocker : switch (t.m_128451_("State")) {
            case MEDITATING -> "meditating";
            case BREAKTHROUGH -> "attempting";
            default -> "resting";
        };
        String realm = profile.m_128461_("Realm");
        return List.of(
            DebugEyeDiagnostics.text("npc_cultivation", CultivationLevels.displayName(realm),
                Component.m_237115_("npc.immortal_cultivation_mod.cultivation." + status)),
            DebugEyeDiagnostics.text("npc_progress", profile.m_128454_("CultivationProgress"),
                CultivationLevels.getTotalQiNeeded(realm),
                DebugEyeDiagnostics.number(NpcProfile.autonomousProgressPerSecond(profile)),
                profile.m_128461_("Method")),
            DebugEyeDiagnostics.text("npc_resources", profile.m_128451_("Qi"),
                profile.m_128451_("MaxQi"), profile.m_128451_("Age")),
            DebugEyeDiagnostics.text("npc_timers", t.m_128451_("Ticks"), t.m_128451_("RestTicks"),
                t.m_128451_("QuietTicks")),
            DebugEyeDiagnostics.text("npc_attempts", t.m_128451_("Attempts"), t.m_128451_("Successes"),
                t.m_128461_("LastOutcome"), t.m_128451_("LastLuck"),
                DebugEyeDiagnostics.percent(t.m_128459_("LastChance")),
                DebugEyeDiagnostics.percent(t.m_128459_("LastRoll"))));
    }
}
