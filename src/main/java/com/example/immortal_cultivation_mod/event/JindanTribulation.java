/*
 * Runs a scripted, tick-driven lightning trial around one server player, with each player's state
 * held in the static ACTIVE map keyed by UUID. start registers a Sequence and sends the opening
 * overlay. tick must then be called for that player once per tick: it advances the counter and
 * drives ambient clouds, warning bolts, the scheduled strike waves in tickStrikeSequence, a gold
 * gathering and pulse phase, and finally finish. Strike helpers combine particle and bolt effects,
 * client overlay packets through sendOverlay, and damage through damagePlayer. clear, failOnDeath
 * and finish each remove the ACTIVE entry and send the END overlay; failOnDeath also resets the
 * player's cultivation data.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.world.JindanPocketWorlds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Never instantiated; the static ACTIVE map is the only mutable state.
 */
public final class JindanTribulation {
    /**
     * Event codes carried in ClientboundJindanTribulationPayload; each sendOverlay call passes
     * exactly one of these seven distinct values.
     */
    private static final int OVERLAY_START = 0;
    private static final int OVERLAY_STRIKE_FLASH = 1;
    private static final int OVERLAY_FINAL_FLASH = 2;
    private static final int OVERLAY_GOLD_PULSE = 3;
    private static final int OVERLAY_CALM = 4;
    private static final int OVERLAY_END = 5;
    private static final int OVERLAY_PURPLE_FLASH = 6;

    /**
     * Timeline measured by Sequence.tick, which starts counting at 1. The lightning phase ends
     * with the final strike at 1160, storm effects stop at 1200, gold qi gathers from 1220, the
     * aura bursts at 1300, and finish runs when the counter reaches 1390.
     */
    private static final int TOTAL_TICKS = 1390;
    private static final int FINAL_STRIKE_TICK = 1160;
    private static final int SILENCE_TICK = 1200;
    private static final int GATHER_START_TICK = 1220;
    private static final int AURA_TICK = 1300;
    /**
     * Ambient bolts before the first real strike at 125; each one gets a faint 0.14 flash overlay
     * and deals no damage.
     */
    private static final int[] WARNING_TICKS = {55, 80, 105};
    /**
     * Start tick of each of the 16 waves, read by index in tickStrikeSequence. Some effects are
     * offset from these values: the ring 12 ticks before index 4, the cardinal bolts 8 ticks
     * before index 8, and the cloud colour change 20 ticks before index 10. Retiming an entry
     * therefore moves those effects as well. Index 15 also anchors the gold shockwave window in
     * tick.
     */
    private static final int[] STRIKE_TICKS = {
            125, 155, 185, 225, 345, 380, 465, 500,
            615, 650, 745, 810, 845, 940, 1040, FINAL_STRIKE_TICK
    };
    /**
     * Damage per hit for the wave at index 14, indexed by hit = elapsed / 8 for elapsed 0 to 64.
     * The nine entries must match that range. Each entry doubles the one before it, ending at 512.
     */
    private static final float[] STRIKE_FIFTEEN_DAMAGE = {2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * Paired by index with PULSE_STRENGTH. The last pulse lands on AURA_TICK, the same tick the
     * aura is released.
     */
    private static final int[] PULSE_TICKS = {1240, 1262, 1282, 1300};
    private static final float[] PULSE_STRENGTH = {0.22F, 0.68F, 0.28F, 1.0F};
    /**
     * Accent colours: pale for most strikes, purple for the wave at index 7, and gold for the late
     * waves and the final strike. arcDamageTick and strikeFromCloudAngle compare against
     * PURPLE_LIGHTNING by reference to choose the overlay code, so only this exact instance
     * selects the purple flash.
     */
    private static final DustParticleOptions PALE_LIGHTNING =
            new DustParticleOptions(new Vector3f(0.72F, 0.90F, 1.0F), 1.25F);
    private static final DustParticleOptions GOLD_LIGHTNING =
            new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.12F), 1.45F);
    private static final DustParticleOptions PURPLE_LIGHTNING =
            new DustParticleOptions(new Vector3f(0.68F, 0.20F, 1.0F), 1.45F);
    private static final DustParticleOptions GOLD_QI =
            new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.28F), 1.15F);
    /**
     * An entry exists only while a trial is running for that player; isActive reports exactly
     * this.
     */
    private static final Map<UUID, Sequence> ACTIVE = new HashMap<>();

    private JindanTribulation() {
    }

    /**
     * Stores a fresh Sequence with its counter at 0 and replaces any existing entry for the same
     * UUID, so calling start twice restarts the timeline. The START overlay is sent with
     * TOTAL_TICKS as its duration.
     */
    public static void start(ServerPlayer player, String quality) {
        ACTIVE.put(player.m_20148_(), new Sequence(quality));
        sendOverlay(player, OVERLAY_START, TOTAL_TICKS, 1.0F);
        player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.jindan_tribulation_begin"));
        // The sequence is registered even when m_9236_ is not a ServerLevel; in that case the
        // first tick call clears it.
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.WEATHER, 0.9F, 0.55F);
        }
    }

    /**
     * Each call adds exactly one to the counter, so the timeline advances per call rather than by
     * world time. Schedules that use == fire once as the counter passes their value.
     */
    public static void tick(ServerPlayer player) {
        Sequence sequence = ACTIVE.get(player.m_20148_());
        if (sequence == null) {
            return;
        }
        // If m_6084_ is false, the run ends through failOnDeath, which resets cultivation data. If
        // only m_213877_ is true, it ends through clear, which resets nothing.
        if (!player.m_6084_() || player.m_213877_()) {
            if (!player.m_6084_()) {
                failOnDeath(player);
            } else {
                clear(player);
            }
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            clear(player);
            return;
        }
        // The counter is incremented before it is read, so the first processed tick is 1 and tick
        // 0 never reaches the schedules.
        sequence.tick++;
        int tick = sequence.tick;
        // Clouds form every 4 ticks up to 1199, pause from 1200 to 1299, then spread outward every
        // 3 ticks from 1300 to 1389.
        if (tick < SILENCE_TICK) {
            spawnStormClouds(level, player, tick, false);
        } else if (tick >= AURA_TICK && tick < TOTAL_TICKS) {
            spawnStormClouds(level, player, tick, true);
        }
        // Cloud flashes at 18, 36 and so on, up to 1188.
        if (tick < SILENCE_TICK && tick % 18 == 0) {
            flashInsideClouds(level, player, tick);
        }
        for (int warningTick : WARNING_TICKS) {
            if (tick == warningTick) {
                warningStrike(level, player, tick);
                sendOverlay(player, OVERLAY_STRIKE_FLASH, 5, 0.14F);
            }
        }
        tickStrikeSequence(level, player, tick);
        // If a strike this tick made m_6084_ false, the rest of the tick is skipped, including
        // finish. The entry stays in ACTIVE, so the next call takes the failOnDeath branch above.
        if (!player.m_6084_()) {
            return;
        }
        // Gold ground shockwave after the final strike: even ticks from 1162 to 1188, ages 2 to
        // 28, radius up to 20.16.
        if (tick > STRIKE_TICKS[15] && tick <= STRIKE_TICKS[15] + 28 && tick % 2 == 0) {
            spawnShockwave(level, player, tick - STRIKE_TICKS[15]);
        }
        if (tick >= GATHER_START_TICK && tick <= AURA_TICK) {
            gatherGoldenQi(level, player, tick);
        }
        // At tick 1300, pulse 3 fires before the CALM block below, so the client receives
        // GOLD_PULSE and then CALM on that same tick.
        for (int pulse = 0; pulse < PULSE_TICKS.length; pulse++) {
            if (tick == PULSE_TICKS[pulse]) {
                pulseGoldenCore(level, player, pulse);
            }
        }
        if (tick == AURA_TICK) {
            sendOverlay(player, OVERLAY_CALM, 0, 1.0F);
            releaseGoldenAura(level, player);
        }
        // Golden rain falls on even ticks from 1302 to 1388.
        if (tick > AURA_TICK && tick < TOTAL_TICKS && tick % 2 == 0) {
            goldenRain(level, player, tick);
        }
        // finish removes the entry, so any later tick call returns at the null check.
        if (tick >= TOTAL_TICKS) {
            finish(player, sequence.quality);
        }
    }

    /**
     * Ends a sequence without touching cultivation data. The END overlay is sent only when an
     * entry was actually removed, so clearing an idle player sends no packet.
     */
    public static void clear(ServerPlayer player) {
        if (ACTIVE.remove(player.m_20148_()) != null) {
            sendOverlay(player, OVERLAY_END, 0, 0.0F);
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.m_20148_());
    }

    /**
     * Returns false and changes nothing when the player has no active sequence. Otherwise it drops
     * the player to the 半步金丹 level with progress and qi set to zero and meditation switched off.
     */
    public static boolean failOnDeath(ServerPlayer player) {
        if (ACTIVE.remove(player.m_20148_()) == null) {
            return false;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // The age penalty is capped at 11 below that level's maxAge, and never goes below 0. With
        // maxAge 100 and a penalty of 95, the new penalty is 89; with maxAge 8, it becomes 0.
        int ageLimit = CultivationLevels.getLevelDef("半步金丹").maxAge();
        ModAttachments.setData(player, data.withCultivationLevel("半步金丹")
                .withCultivationProgress(0L)
                .withQi(0)
                .withMeditating(false)
                .withAgePenalty(Math.min(data.agePenalty(), Math.max(0, ageLimit - 11))));
        // Removes the ImmortalCultivationPendingJindanBreakthrough key from the player's
        // persistent data.
        player.getPersistentData().m_128473_("ImmortalCultivationPendingJindanBreakthrough");
        ServerEvents.setJindanQuality(player, "liedan");
        sendOverlay(player, OVERLAY_END, 0, 0.0F);
        // The message's argument is the total qi needed for 半步金丹.
        player.m_213846_(Component.m_237110_("message.immortal_cultivation_mod.jindan_trial_death",
                CultivationLevels.getTotalQiNeeded("半步金丹")));
        return true;
    }

    /**
     * Each wave is an independent window measured by elapsed = tick - start; a negative elapsed
     * means that wave has not begun yet. Several windows can overlap a single tick.
     */
    private static void tickStrikeSequence(ServerLevel level, ServerPlayer player, int tick) {
        if (tick == STRIKE_TICKS[0]) {
            strikePlayer(level, player, 50F, 0, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.30F);
        }

        if (tick == STRIKE_TICKS[1]) {
            spawnConvergingBolts(level, player, 2, 7.0D, PALE_LIGHTNING);
            strikePlayer(level, player, 100F, 1, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.42F);
        }

        // Three hits at 185, 190 and 195, with power 1, 2 and 3 and flash 0.38, 0.44 and 0.50.
        int elapsed = tick - STRIKE_TICKS[2];
        if (elapsed >= 0 && elapsed <= 10 && elapsed % 5 == 0) {
            strikePlayer(level, player, 50F, 1 + elapsed / 5, PALE_LIGHTNING,
                    OVERLAY_STRIKE_FLASH, 0.38F + elapsed * 0.012F);
        }

        elapsed = tick - STRIKE_TICKS[3];
        if (elapsed == 0) {
            strikePlayer(level, player, 100F, 4, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.65F);
        }
        // Shockwave rings every 2 ticks from 225 to 249, growing from radius 0.8 to 10.88. Arc
        // damage follows at 245, 265 and on to 325: five hits of 30.
        if (elapsed >= 0 && elapsed <= 24 && (elapsed & 1) == 0) {
            spawnElectricShockwave(level, player, elapsed, PALE_LIGHTNING);
        }
        if (elapsed > 0 && elapsed <= 100 && elapsed % 20 == 0) {
            arcDamageTick(level, player, 30F, PALE_LIGHTNING, 0.20F);
        }

        // A ring of 8 ground bolts at 333, 12 ticks before the 300-damage strike at 345.
        if (tick == STRIKE_TICKS[4] - 12) {
            spawnGroundStrikeRing(level, player, 8, 7.0D, PALE_LIGHTNING);
        }
        if (tick == STRIKE_TICKS[4]) {
            strikePlayer(level, player, 300F, 5, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.76F);
        }
        // Six 30-damage hits at 380, 390 and on to 430.
        elapsed = tick - STRIKE_TICKS[5];
        if (elapsed >= 0 && elapsed <= 50 && elapsed % 10 == 0) {
            strikePlayer(level, player, 30F, 1, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.28F);
        }

        if (tick == STRIKE_TICKS[6]) {
            spawnConvergingBolts(level, player, 7, 12.0D, PALE_LIGHTNING);
            strikePlayer(level, player, 400F, 7, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.90F);
        }
        // Purple wave: a 50-damage strike at 500, purple arc hits at 520, 540, 560 and 580, and
        // rotating unstable arcs every 4 ticks until 600.
        elapsed = tick - STRIKE_TICKS[7];
        if (elapsed == 0) {
            strikePlayer(level, player, 50F, 5, PURPLE_LIGHTNING, OVERLAY_PURPLE_FLASH, 0.82F);
        } else if (elapsed > 0 && elapsed <= 80 && elapsed % 20 == 0) {
            arcDamageTick(level, player, 50F, PURPLE_LIGHTNING, 0.48F);
        }
        if (elapsed >= 0 && elapsed <= 100 && elapsed % 4 == 0) {
            spawnUnstableArcs(level, player, elapsed);
        }

        if (tick == STRIKE_TICKS[8] - 8) {
            spawnCardinalBolts(level, player, 6.0D, PALE_LIGHTNING);
        }
        if (tick == STRIKE_TICKS[8]) {
            strikePlayer(level, player, 400F, 6, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.92F);
        }
        // Pillar frames on even ticks from 650 to 710. elapsed % 60 == 0 holds only at 0 and 60,
        // so the 100 damage lands twice, at 650 and 710.
        elapsed = tick - STRIKE_TICKS[9];
        if (elapsed >= 0 && elapsed <= 60) {
            if ((elapsed & 1) == 0) {
                spawnContinuousPillarFrame(level, player, elapsed, PALE_LIGHTNING);
            }
            if (elapsed % 60 == 0) {
                damagePlayer(level, player, 100F);
                sendOverlay(player, OVERLAY_STRIKE_FLASH, 8, 0.62F);
            }
        }

        // Six angled hits at 745, 751 and on to 775. Hit 5 flashes at 0.58 + 5 * 0.055 = 0.855,
        // and total 6 spreads the hits around a full circle.
        elapsed = tick - STRIKE_TICKS[10];
        if (elapsed >= 0 && elapsed <= 30 && elapsed % 6 == 0) {
            int hit = elapsed / 6;
            strikeFromCloudAngle(level, player, 80F, hit, 6, GOLD_LIGHTNING, 0.58F + hit * 0.055F);
        }

        if (tick == STRIKE_TICKS[11]) {
            spawnConvergingBolts(level, player, 12, 17.0D, GOLD_LIGHTNING);
            strikePlayer(level, player, 300F, 7, GOLD_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.94F);
        }
        // Eight hits every 8 ticks from 845 to 901, using indices 0 to 7 of 8.
        elapsed = tick - STRIKE_TICKS[12];
        if (elapsed >= 0 && elapsed <= 56 && elapsed % 8 == 0) {
            strikeFromCloudAngle(level, player, 50F, elapsed / 8, 8, PALE_LIGHTNING, 0.46F);
        }

        // Rain frames every 4 ticks from 940 to 1000; the 50-damage strikes land only at 940 and
        // 1000.
        elapsed = tick - STRIKE_TICKS[13];
        if (elapsed >= 0 && elapsed <= 60) {
            if (elapsed % 4 == 0) {
                spawnLightningRainFrame(level, player, elapsed);
            }
            if (elapsed % 60 == 0) {
                strikePlayer(level, player, 50F, 2, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.42F);
            }
        }

        // Nine escalating hits from 1040 to 1104. Damage runs 2, 4 and on to 512, power equals
        // hit, the accent turns gold from hit 5, hit 8 uses FINAL_FLASH, and flash strength rises
        // from 0.22 to 0.94.
        elapsed = tick - STRIKE_TICKS[14];
        if (elapsed >= 0 && elapsed <= 64 && elapsed % 8 == 0) {
            int hit = elapsed / 8;
            strikePlayer(level, player, STRIKE_FIFTEEN_DAMAGE[hit], hit, hit >= 5
                    ? GOLD_LIGHTNING : PALE_LIGHTNING, hit == 8 ? OVERLAY_FINAL_FLASH : OVERLAY_STRIKE_FLASH,
                    0.22F + hit * 0.09F);
        }

        // Final strike at 1160, then secondary bolts on even ticks from 1160 to 1198.
        elapsed = tick - STRIKE_TICKS[15];
        if (elapsed == 0) {
            finalJudgment(level, player);
        }
        if (elapsed >= 0 && elapsed < 40 && (elapsed & 1) == 0) {
            spawnFinalSecondaryBolts(level, player, elapsed);
        }
    }

    /**
     * The angle in radians is tick times 1.618..., so the three warning ticks point in different
     * directions. Only the radius, 5 to 10 blocks, is random.
     */
    private static void warningStrike(ServerLevel level, ServerPlayer player, int tick) {
        double angle = tick * 1.61803398875D;
        double radius = 5.0D + level.f_46441_.m_188500_() * 5.0D;
        Vec3 pos = player.m_20182_().m_82520_(Math.cos(angle) * radius, 0.0D,
                Math.sin(angle) * radius);
        summonVisualBolt(level, pos.f_82479_, pos.f_82480_, pos.f_82481_);
        level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_ + 0.2D, pos.f_82481_,
                42, 0.65D, 0.35D, 0.65D, 0.18D);
        level.m_8767_(PALE_LIGHTNING, pos.f_82479_, pos.f_82480_ + 0.15D, pos.f_82481_,
                28, 0.8D, 0.2D, 0.8D, 0.06D);
    }

    /**
     * Returns without spawning anything if m_20615_ returns null. Otherwise it positions the bolt
     * and calls m_20874_(true) before adding it to the level.
     */
    private static void summonVisualBolt(ServerLevel level, double x, double y, double z) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) {
            return;
        }
        bolt.m_6027_(x, y, z);
        bolt.m_20874_(true);
        level.m_7967_(bolt);
    }

    /**
     * The position is read once, before any effect, so the overlay, bolt, pillar, burst and sound
     * all centre where the player stood; damage is applied last. Overlay duration is 7 + min(13, 2
     * * power): 7 at power 0, 17 at power 5, and capped at 20 from power 7.
     */
    private static void strikePlayer(ServerLevel level, ServerPlayer player, float damage, int power,
                                     DustParticleOptions accent, int overlayEvent, float flashStrength) {
        Vec3 impact = player.m_20182_();
        sendOverlay(player, overlayEvent, 7 + Math.min(13, power * 2), flashStrength);
        summonVisualBolt(level, impact.f_82479_, impact.f_82480_, impact.f_82481_);
        spawnLightningPillar(level, impact, power, accent);
        spawnImpactBurst(level, impact, power, accent);
        playThunder(level, player, power);
        damagePlayer(level, player, damage);
    }

    /**
     * f_19802_ is set to 0 before every m_6469_ call, so each scheduled hit runs with that field
     * reset, including hits only five ticks apart as at 185 to 195.
     */
    private static void damagePlayer(ServerLevel level, ServerPlayer player, float damage) {
        player.f_19802_ = 0;
        player.m_6469_(level.m_269111_().m_269548_(), damage);
    }

    /**
     * Volume is 2.8 + 0.75 * power, capped at 10; pitch is 0.96 - 0.045 * power, floored at 0.42.
     * Power 5 gives 6.55 and 0.735; power 12 gives 10 and 0.42.
     */
    private static void playThunder(ServerLevel level, ServerPlayer player, int power) {
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, SoundSource.WEATHER,
                Math.min(10.0F, 2.8F + power * 0.75F), Math.max(0.42F, 0.96F - power * 0.045F));
    }

    /**
     * A damage tick with no bolt: sparks and accent dust around a point 1 above the feet, a 5-tick
     * flash whose code follows the accent, a sound, then the damage.
     */
    private static void arcDamageTick(ServerLevel level, ServerPlayer player, float damage,
                                      DustParticleOptions accent, float flashStrength) {
        Vec3 core = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_175830_, core.f_82479_, core.f_82480_, core.f_82481_,
                70, 1.35D, 1.15D, 1.35D, 0.20D);
        level.m_8767_(accent, core.f_82479_, core.f_82480_, core.f_82481_,
                55, 1.45D, 1.25D, 1.45D, 0.08D);
        sendOverlay(player, accent == PURPLE_LIGHTNING ? OVERLAY_PURPLE_FLASH : OVERLAY_STRIKE_FLASH, 5,
                flashStrength);
        level.m_5594_(null, player.m_20183_(), GameApi.soundValue(SoundEvents.f_12521_),
                SoundSource.WEATHER, 1.8F, accent == PURPLE_LIGHTNING ? 0.62F : 0.88F);
        damagePlayer(level, player, damage);
    }

    /**
     * count branches start 17 to 22 above the impact point, evenly spaced around the radius with
     * up to 0.18 rad of jitter. All of them meet 7.5 above the impact, and one last branch runs
     * from there down to the impact. With count 0 the loop is skipped, but the final branch is
     * still drawn.
     */
    private static void spawnConvergingBolts(ServerLevel level, ServerPlayer player, int count,
                                              double radius, DustParticleOptions accent) {
        Vec3 impact = player.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
        Vec3 convergence = impact.m_82520_(0.0D, 7.5D, 0.0D);
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count + level.f_46441_.m_188500_() * 0.18D;
            Vec3 start = impact.m_82520_(Math.cos(angle) * radius, 17.0D + level.f_46441_.m_188500_() * 5.0D,
                    Math.sin(angle) * radius);
            spawnBranch(level, start, convergence, accent, 14);
        }
        spawnBranch(level, convergence, impact, accent, 16);
    }

    /**
     * Places count bolts at equal angles on a circle of the given radius, at the player's foot
     * height, each with spark and accent particles.
     */
    private static void spawnGroundStrikeRing(ServerLevel level, ServerPlayer player, int count,
                                              double radius, DustParticleOptions accent) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            double x = player.m_20185_() + Math.cos(angle) * radius;
            double z = player.m_20189_() + Math.sin(angle) * radius;
            summonVisualBolt(level, x, player.m_20186_(), z);
            level.m_8767_(ParticleTypes.f_175830_, x, player.m_20186_() + 0.25D, z,
                    42, 0.75D, 0.28D, 0.75D, 0.17D);
            level.m_8767_(accent, x, player.m_20186_() + 0.2D, z,
                    30, 0.85D, 0.2D, 0.85D, 0.06D);
        }
    }

    /**
     * Four ground bolts at 0, 90, 180 and 270 degrees, plus four branches from 18 above those
     * points down to a centre 8 above the player.
     */
    private static void spawnCardinalBolts(ServerLevel level, ServerPlayer player, double radius,
                                           DustParticleOptions accent) {
        spawnGroundStrikeRing(level, player, 4, radius, accent);
        Vec3 center = player.m_20182_().m_82520_(0.0D, 8.0D, 0.0D);
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI * 0.5D;
            Vec3 start = player.m_20182_().m_82520_(Math.cos(angle) * radius, 18.0D,
                    Math.sin(angle) * radius);
            spawnBranch(level, start, center, accent, 16);
        }
    }

    /**
     * One ring per call, with radius 0.8 + 0.42 * age. Count 0 is passed and the offset slots
     * carry the outward direction dx, dz with speed 1.0. Sparks are added only on even points.
     */
    private static void spawnElectricShockwave(ServerLevel level, ServerPlayer player, int age,
                                               DustParticleOptions accent) {
        double radius = 0.8D + age * 0.42D;
        int points = 28;
        for (int point = 0; point < points; point++) {
            double angle = Math.PI * 2.0D * point / points;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            double x = player.m_20185_() + dx * radius;
            double z = player.m_20189_() + dz * radius;
            level.m_8767_(accent, x, player.m_20186_() + 0.2D, z, 0,
                    dx * 0.24D, 0.015D, dz * 0.24D, 1.0D);
            if ((point & 1) == 0) {
                level.m_8767_(ParticleTypes.f_175830_, x, player.m_20186_() + 0.22D, z, 0,
                        dx * 0.31D, 0.02D, dz * 0.31D, 1.0D);
            }
        }
    }

    /**
     * Four arcs 90 degrees apart that turn 0.11 rad per age step. Each starts 0.65 out from a
     * point 1 above the player and ends 3.2 out and 1.15 rad further around, at a random height
     * from -0.5 to 1.7.
     */
    private static void spawnUnstableArcs(ServerLevel level, ServerPlayer player, int age) {
        Vec3 center = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        for (int arc = 0; arc < 4; arc++) {
            double angle = age * 0.11D + arc * Math.PI * 0.5D;
            Vec3 start = center.m_82520_(Math.cos(angle) * 0.65D, Math.sin(angle * 2.0D) * 0.8D,
                    Math.sin(angle) * 0.65D);
            Vec3 end = center.m_82520_(Math.cos(angle + 1.15D) * 3.2D,
                    level.f_46441_.m_188500_() * 2.2D - 0.5D,
                    Math.sin(angle + 1.15D) * 3.2D);
            spawnBranch(level, start, end, PURPLE_LIGHTNING, 8);
        }
    }

    /**
     * Two tall particle columns centred 9 above the player with a vertical spread of about 8.8.
     * Every 20 elapsed ticks a bolt and power-5 thunder are added. Callers pass only even elapsed
     * values, so 0, 20, 40 and 60 trigger them.
     */
    private static void spawnContinuousPillarFrame(ServerLevel level, ServerPlayer player,
                                                   int elapsed, DustParticleOptions accent) {
        double x = player.m_20185_();
        double z = player.m_20189_();
        level.m_8767_(ParticleTypes.f_175830_, x, player.m_20186_() + 9.0D, z,
                70, 0.42D, 8.7D, 0.42D, 0.14D);
        level.m_8767_(accent, x, player.m_20186_() + 9.0D, z,
                60, 0.50D, 8.8D, 0.50D, 0.055D);
        if (elapsed % 20 == 0) {
            summonVisualBolt(level, x, player.m_20186_(), z);
            playThunder(level, player, 5);
        }
    }

    /**
     * Draws a branch to the player from a point 13 blocks out and 15, 17 or 19 up, chosen by index
     * % 3. The extra index * 0.31 rad skews each angle: index 2 of 6 sits at 2π/3 + 0.62. Burst
     * and thunder power is 3 + index / 2 with integer division, so indices 0 and 1 give 3 and
     * index 5 gives 5.
     */
    private static void strikeFromCloudAngle(ServerLevel level, ServerPlayer player, float damage,
                                             int index, int total, DustParticleOptions accent,
                                             float flashStrength) {
        Vec3 impact = player.m_20182_().m_82520_(0.0D, 0.4D, 0.0D);
        double angle = Math.PI * 2.0D * index / total + index * 0.31D;
        Vec3 start = impact.m_82520_(Math.cos(angle) * 13.0D, 15.0D + (index % 3) * 2.0D,
                Math.sin(angle) * 13.0D);
        spawnBranch(level, start, impact, accent, 24);
        spawnImpactBurst(level, impact, 3 + index / 2, accent);
        sendOverlay(player, accent == PURPLE_LIGHTNING ? OVERLAY_PURPLE_FLASH : OVERLAY_STRIKE_FLASH,
                7, flashStrength);
        playThunder(level, player, 3 + index / 2);
        damagePlayer(level, player, damage);
    }

    /**
     * An 18-point ring 11 out and 15 up turns 0.035 rad per elapsed tick, with every third point
     * gold. Three bolts also fall at random angles, 4 to 21 blocks away.
     */
    private static void spawnLightningRainFrame(ServerLevel level, ServerPlayer player, int elapsed) {
        double ringY = player.m_20186_() + 15.0D;
        int ringPoints = 18;
        for (int point = 0; point < ringPoints; point++) {
            double angle = Math.PI * 2.0D * point / ringPoints + elapsed * 0.035D;
            double x = player.m_20185_() + Math.cos(angle) * 11.0D;
            double z = player.m_20189_() + Math.sin(angle) * 11.0D;
            level.m_8767_(point % 3 == 0 ? GOLD_LIGHTNING : PALE_LIGHTNING, x, ringY, z,
                    1, 0.12D, 0.08D, 0.12D, 0.015D);
        }
        for (int bolt = 0; bolt < 3; bolt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double radius = 4.0D + level.f_46441_.m_188500_() * 17.0D;
            double x = player.m_20185_() + Math.cos(angle) * radius;
            double z = player.m_20189_() + Math.sin(angle) * radius;
            summonVisualBolt(level, x, player.m_20186_(), z);
        }
    }

    /**
     * A 30-tick final flash is sent first. Then come nine bolts (the first at the centre, eight
     * more 0.95 out at multiples of 40 degrees), 24 converging branches from radius 27, a power-10
     * pillar and burst, power-12 thunder, and 1000 damage.
     */
    private static void finalJudgment(ServerLevel level, ServerPlayer player) {
        Vec3 impact = player.m_20182_();
        sendOverlay(player, OVERLAY_FINAL_FLASH, 30, 1.0F);
        for (int bolt = 0; bolt < 9; bolt++) {
            double angle = Math.PI * 2.0D * bolt / 9.0D;
            double radius = bolt == 0 ? 0.0D : 0.95D;
            summonVisualBolt(level, impact.f_82479_ + Math.cos(angle) * radius,
                    impact.f_82480_, impact.f_82481_ + Math.sin(angle) * radius);
        }
        spawnConvergingBolts(level, player, 24, 27.0D, GOLD_LIGHTNING);
        spawnLightningPillar(level, impact, 10, GOLD_LIGHTNING);
        spawnImpactBurst(level, impact, 10, GOLD_LIGHTNING);
        level.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_ + 1.0D, impact.f_82481_,
                8, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_175830_, impact.f_82479_, impact.f_82480_ + 8.0D, impact.f_82481_,
                520, 3.0D, 9.0D, 3.0D, 0.24D);
        level.m_8767_(GOLD_LIGHTNING, impact.f_82479_, impact.f_82480_ + 8.0D, impact.f_82481_,
                460, 2.8D, 9.0D, 2.8D, 0.11D);
        playThunder(level, player, 12);
        damagePlayer(level, player, 1000F);
    }

    /**
     * Each call places ten random bolts 5 to 32 blocks away and wide spark and gold clouds 9 up.
     * It also draws a gold pillar frame with the same elapsed, whose bolt therefore fires at
     * elapsed 0 and 20.
     */
    private static void spawnFinalSecondaryBolts(ServerLevel level, ServerPlayer player, int elapsed) {
        for (int bolt = 0; bolt < 10; bolt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double radius = 5.0D + level.f_46441_.m_188500_() * 27.0D;
            summonVisualBolt(level, player.m_20185_() + Math.cos(angle) * radius,
                    player.m_20186_(), player.m_20189_() + Math.sin(angle) * radius);
        }
        level.m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 9.0D,
                player.m_20189_(), 120, 23.0D, 7.5D, 23.0D, 0.19D);
        level.m_8767_(GOLD_LIGHTNING, player.m_20185_(), player.m_20186_() + 9.0D,
                player.m_20189_(), 90, 22.0D, 7.0D, 22.0D, 0.08D);
        spawnContinuousPillarFrame(level, player, elapsed, GOLD_LIGHTNING);
    }

    /**
     * Strands run from a top point down to the impact. strands = min(6, 1 + power), segments = 24
     * + 3 * min(10, power), and height = 18 + 1.4 * min(10, power). Power 5 gives 6 strands of 39
     * segments over 25 blocks; power 0 gives one central strand.
     */
    private static void spawnLightningPillar(ServerLevel level, Vec3 impact, int power,
                                             DustParticleOptions accent) {
        int strands = Math.min(6, 1 + power);
        int segments = 24 + Math.min(10, power) * 3;
        double height = 18.0D + Math.min(10, power) * 1.4D;
        for (int strand = 0; strand < strands; strand++) {
            double strandAngle = Math.PI * 2.0D * strand / strands;
            // Strand 0 runs straight down the centre. The others start 0.16 + 0.07 * power out and
            // narrow to the impact as progress goes to 1.
            double strandRadius = strand == 0 ? 0.0D : 0.16D + power * 0.07D;
            double previousX = impact.f_82479_ + Math.cos(strandAngle) * strandRadius;
            double previousZ = impact.f_82481_ + Math.sin(strandAngle) * strandRadius;
            for (int segment = 0; segment <= segments; segment++) {
                double progress = (double) segment / segments;
                // Jitter follows sin(progress * π): it is zero at the top and at the impact and
                // peaks halfway at 0.12 + 0.035 * power.
                double taper = Math.sin(progress * Math.PI);
                double jitter = (0.12D + power * 0.035D) * taper;
                double x = impact.f_82479_ + Math.cos(strandAngle) * strandRadius * (1.0D - progress)
                        + (level.f_46441_.m_188500_() - 0.5D) * jitter;
                double y = impact.f_82480_ + 0.25D + height * (1.0D - progress);
                double z = impact.f_82481_ + Math.sin(strandAngle) * strandRadius * (1.0D - progress)
                        + (level.f_46441_.m_188500_() - 0.5D) * jitter;
                // Particles sit at the midpoint of the previous and current x, z, which smooths
                // the random zigzag. The previous point starts at the strand's unjittered top.
                double midX = (previousX + x) * 0.5D;
                double midZ = (previousZ + z) * 0.5D;
                level.m_8767_(ParticleTypes.f_175830_, midX, y, midZ,
                        power >= 4 ? 4 : 2, 0.08D, 0.12D, 0.08D, 0.10D + power * 0.025D);
                if ((segment & 1) == 0) {
                    level.m_8767_(accent, midX, y, midZ, power >= 4 ? 3 : 1,
                            0.07D, 0.10D, 0.07D, 0.03D);
                }
                previousX = x;
                previousZ = z;
            }
        }

        // Side branches number max(1, min(20, 2 * power)), so power 0 still gets one and power 10
        // or more gets 20. Each starts 5 to 13 + power above the impact and slopes down 1 to 4
        // blocks.
        int branches = Math.max(1, Math.min(20, power * 2));
        for (int branch = 0; branch < branches; branch++) {
            double angle = Math.PI * 2.0D * branch / branches + level.f_46441_.m_188500_() * 0.8D;
            double startY = impact.f_82480_ + 5.0D + level.f_46441_.m_188500_() * (8.0D + power);
            Vec3 start = new Vec3(impact.f_82479_, startY, impact.f_82481_);
            double length = 2.5D + power * 0.8D + level.f_46441_.m_188500_() * 2.5D;
            Vec3 end = start.m_82520_(Math.cos(angle) * length, -1.0D - level.f_46441_.m_188500_() * 3.0D,
                    Math.sin(angle) * length);
            spawnBranch(level, start, end, accent, 8 + power);
        }
    }

    /**
     * Each of segments + 1 steps takes progress from 0 to 1 and the m_165921_ point for start, end
     * and progress, then jitters it by up to 0.12 sideways and 0.09 vertically. Accent dust goes
     * on even steps only. Every caller here passes at least 8 segments, so the divisor is nonzero.
     */
    private static void spawnBranch(ServerLevel level, Vec3 start, Vec3 end,
                                    DustParticleOptions accent, int segments) {
        for (int segment = 0; segment <= segments; segment++) {
            double progress = (double) segment / segments;
            Vec3 point = start.m_165921_(end, progress).m_82520_(
                    (level.f_46441_.m_188500_() - 0.5D) * 0.24D,
                    (level.f_46441_.m_188500_() - 0.5D) * 0.18D,
                    (level.f_46441_.m_188500_() - 0.5D) * 0.24D);
            level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                    2, 0.04D, 0.04D, 0.04D, 0.10D);
            if ((segment & 1) == 0) {
                level.m_8767_(accent, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.02D, 0.02D, 0.02D, 0.01D);
            }
        }
    }

    /**
     * Counts grow through multiplier = power + 1: power 10 gives 277 sparks, 150 f_123815_ and 260
     * accent dust. f_123747_ goes from 1 to 4 at power 4.
     */
    private static void spawnImpactBurst(ServerLevel level, Vec3 impact, int power,
                                         DustParticleOptions accent) {
        int multiplier = power + 1;
        level.m_8767_(ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_ + 0.35D,
                impact.f_82481_, power >= 4 ? 4 : 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_175830_, impact.f_82479_, impact.f_82480_ + 0.35D,
                impact.f_82481_, 35 + multiplier * 22, 0.75D + power * 0.22D, 0.50D,
                0.75D + power * 0.22D, 0.18D + power * 0.02D);
        level.m_8767_(ParticleTypes.f_123815_, impact.f_82479_, impact.f_82480_ + 0.45D,
                impact.f_82481_, 18 + multiplier * 12, 0.60D + power * 0.17D, 0.35D,
                0.60D + power * 0.17D, 0.12D);
        level.m_8767_(accent, impact.f_82479_, impact.f_82480_ + 0.25D, impact.f_82481_,
                40 + multiplier * 20, 0.9D + power * 0.25D, 0.28D, 0.9D + power * 0.25D, 0.08D);
    }

    /**
     * Six layers of six points orbit 4.5 to 20.5 blocks out plus expansion, roughly 12 to 18 up,
     * with the radius wobbling by up to 1.35. Separating mode runs every 3 ticks with fewer,
     * faster particles, and its radius grows 0.11 per tick after AURA_TICK (9.79 extra at 1389).
     * The three wide cloud bands are sent only when not separating.
     */
    private static void spawnStormClouds(ServerLevel level, ServerPlayer player, int tick,
                                         boolean separating) {
        int interval = separating ? 3 : 4;
        if (tick % interval != 0) {
            return;
        }
        double expansion = separating ? (tick - AURA_TICK) * 0.11D : 0.0D;
        for (int layer = 0; layer < 6; layer++) {
            double baseRadius = 4.5D + layer * 3.2D + expansion;
            for (int point = 0; point < 6; point++) {
                double angle = tick * (0.015D + layer * 0.0028D)
                        + point * Math.PI / 3.0D + layer * 0.47D;
                double radius = baseRadius + Math.sin(tick * 0.04D + point) * 1.35D;
                double x = player.m_20185_() + Math.cos(angle) * radius;
                double y = player.m_20186_() + 12.0D + layer * 1.25D + Math.sin(angle * 2.0D) * 0.8D;
                double z = player.m_20189_() + Math.sin(angle) * radius;
                level.m_8767_(layer >= 1 ? ParticleTypes.f_123755_ : ParticleTypes.f_123777_, x, y, z,
                        separating ? 2 : 8, 1.85D, 0.78D, 1.85D, separating ? 0.04D : 0.009D);
            }
        }
        if (!separating) {
            level.m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_() + 15.0D,
                    player.m_20189_(), 110, 8.5D, 1.35D, 8.5D, 0.006D);
            level.m_8767_(ParticleTypes.f_123777_, player.m_20185_(), player.m_20186_() + 16.5D,
                    player.m_20189_(), 75, 12.5D, 1.8D, 12.5D, 0.005D);
            level.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 14.0D,
                    player.m_20189_(), 60, 14.0D, 2.1D, 14.0D, 0.012D);
        }
    }

    /**
     * The flash sits 13 to 18 up and 4 to 11 out. Its accent is gold from 725, purple from 500 to
     * 614, and pale otherwise.
     */
    private static void flashInsideClouds(ServerLevel level, ServerPlayer player, int tick) {
        double angle = tick * 0.31D;
        double radius = 4.0D + level.f_46441_.m_188500_() * 7.0D;
        double x = player.m_20185_() + Math.cos(angle) * radius;
        double y = player.m_20186_() + 13.0D + level.f_46441_.m_188500_() * 5.0D;
        double z = player.m_20189_() + Math.sin(angle) * radius;
        level.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        DustParticleOptions accent = tick >= STRIKE_TICKS[10] - 20 ? GOLD_LIGHTNING
                : tick >= STRIKE_TICKS[7] && tick < STRIKE_TICKS[8] ? PURPLE_LIGHTNING : PALE_LIGHTNING;
        level.m_8767_(accent, x, y, z, 34, 1.8D, 0.7D, 1.8D, 0.06D);
    }

    /**
     * Radius is age * 0.72, with 18 points rotating 0.025 rad per age. Gold dust is sent with
     * count 0 and the outward dx, dz in the offset slots.
     */
    private static void spawnShockwave(ServerLevel level, ServerPlayer player, int age) {
        double radius = age * 0.72D;
        int points = 18;
        for (int point = 0; point < points; point++) {
            double angle = Math.PI * 2.0D * point / points + age * 0.025D;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            double x = player.m_20185_() + dx * radius;
            double z = player.m_20189_() + dz * radius;
            level.m_8767_(GOLD_QI, x, player.m_20186_() + 0.25D, z,
                    0, dx * 0.36D, 0.045D, dz * 0.36D, 1.0D);
            if ((point & 1) == 0) {
                level.m_8767_(ParticleTypes.f_123759_, x, player.m_20186_() + 0.12D, z,
                        1, 0.18D, 0.05D, 0.18D, 0.04D);
            }
        }
    }

    /**
     * Runs on even ticks only. progress goes from 0 to 1 over ticks 1220 to 1300, so radius
     * shrinks from 8.85 to 0.35 (4.6 at 1260) and speed rises from 0.24 to 0.49. Ten points 2π/10
     * apart aim at a spot 1 above the feet; points 0, 4 and 8 also get a white particle at 0.65 of
     * that velocity.
     */
    private static void gatherGoldenQi(ServerLevel level, ServerPlayer player, int tick) {
        if ((tick & 1) != 0) {
            return;
        }
        float progress = (tick - GATHER_START_TICK) / (float) (AURA_TICK - GATHER_START_TICK);
        double radius = 8.5D * (1.0D - progress) + 0.35D;
        Vec3 target = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        for (int point = 0; point < 10; point++) {
            double angle = tick * 0.19D + point * 0.6283185307179586D;
            Vec3 origin = target.m_82520_(Math.cos(angle) * radius, Math.sin(angle * 2.0D) * 1.4D,
                    Math.sin(angle) * radius);
            Vec3 velocity = target.m_82546_(origin).m_82541_().m_82490_(0.24D + progress * 0.25D);
            level.m_8767_(GOLD_QI, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
            if ((point & 3) == 0) {
                level.m_8767_(ParticleTypes.f_123810_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                        0, velocity.f_82479_ * 0.65D, velocity.f_82480_ * 0.65D,
                        velocity.f_82481_ * 0.65D, 1.0D);
            }
        }
    }

    /**
     * pulse 0 to 3 picks its strength from PULSE_STRENGTH and gold/white counts of 35/14, 105/44,
     * 48/18 and 180/72; the default branches cover index 3. The overlay lasts 14 + 3 * pulse
     * ticks, from 14 to 23.
     */
    private static void pulseGoldenCore(ServerLevel level, ServerPlayer player, int pulse) {
        float strength = PULSE_STRENGTH[pulse];
        Vec3 core = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        int goldCountBase;
        switch (pulse) {
            case 0 -> goldCountBase = 35;
            case 1 -> goldCountBase = 105;
            case 2 -> goldCountBase = 48;
            default -> goldCountBase = 180;
        }
        int goldCount = goldCountBase;
        int whiteCountBase;
        switch (pulse) {
            case 0 -> whiteCountBase = 14;
            case 1 -> whiteCountBase = 44;
            case 2 -> whiteCountBase = 18;
            default -> whiteCountBase = 72;
        }
        int whiteCount = whiteCountBase;
        level.m_8767_(GOLD_QI, core.f_82479_, core.f_82480_, core.f_82481_, goldCount,
                0.15D + strength * 0.42D, 0.18D + strength * 0.34D, 0.15D + strength * 0.42D, 0.04D);
        level.m_8767_(ParticleTypes.f_123810_, core.f_82479_, core.f_82480_, core.f_82481_, whiteCount,
                0.10D + strength * 0.26D, 0.14D + strength * 0.24D, 0.10D + strength * 0.26D, 0.035D);
        sendOverlay(player, OVERLAY_GOLD_PULSE, 14 + pulse * 3, strength);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS,
                0.55F + strength * 0.9F, 0.68F + strength * 0.42F);
    }

    /**
     * A one-off burst at AURA_TICK around a point 1 above the feet, with two sounds. tick sends
     * the CALM overlay just before it.
     */
    private static void releaseGoldenAura(ServerLevel level, ServerPlayer player) {
        Vec3 core = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123747_, core.f_82479_, core.f_82480_, core.f_82481_,
                6, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123767_, core.f_82479_, core.f_82480_, core.f_82481_,
                180, 2.8D, 2.2D, 2.8D, 0.22D);
        level.m_8767_(GOLD_QI, core.f_82479_, core.f_82480_, core.f_82481_,
                260, 3.5D, 2.1D, 3.5D, 0.20D);
        level.m_8767_(ParticleTypes.f_123810_, core.f_82479_, core.f_82480_, core.f_82481_,
                130, 2.6D, 1.8D, 2.6D, 0.18D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 2.4F, 0.72F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 2.0F, 0.55F);
    }

    /**
     * Seven drops per call, spaced 2.399963 rad apart and turning 0.11 rad per tick. They sit 2 to
     * 13 out and 7 to 16 up, and fall at 0.12 to 0.20 through the count-0 velocity slots.
     */
    private static void goldenRain(ServerLevel level, ServerPlayer player, int tick) {
        for (int i = 0; i < 7; i++) {
            double angle = tick * 0.11D + i * 2.399963D;
            double radius = 2.0D + level.f_46441_.m_188500_() * 11.0D;
            double x = player.m_20185_() + Math.cos(angle) * radius;
            double y = player.m_20186_() + 7.0D + level.f_46441_.m_188500_() * 9.0D;
            double z = player.m_20189_() + Math.sin(angle) * radius;
            level.m_8767_(GOLD_QI, x, y, z, 0, 0.0D, -0.12D - level.f_46441_.m_188500_() * 0.08D,
                    0.0D, 1.0D);
        }
    }

    /**
     * Removes the entry first so later tick calls stop, then sends END and two messages. quality
     * becomes the suffix of a translation key.
     */
    private static void finish(ServerPlayer player, String quality) {
        ACTIVE.remove(player.m_20148_());
        sendOverlay(player, OVERLAY_END, 0, 0.0F);
        // Used here only to build the display name in the success message.
        String level = "金丹前期";
        player.m_213846_(Component.m_237110_("message.immortal_cultivation_mod.breakthrough_success",
                CultivationLevels.displayName(level)));
        player.m_213846_(Component.m_237110_("message.immortal_cultivation_mod.jindan_quality",
                Component.m_237115_("jindan_quality.immortal_cultivation_mod." + quality)));
        // The formed core opens its owner's pocket world and comes out to circle its owner.
        JindanPocketWorlds.getOrCreate(player);
        player.m_9236_().m_7967_(new JindanEntity(player.m_9236_(), player));
        // Player data is synced last, after the pocket world and the entity are set up.
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Sends one clientbound payload to this player only, carrying the event code, the duration in
     * ticks and the intensity.
     */
    private static void sendOverlay(ServerPlayer player, int event, int duration, float intensity) {
        PacketDistributor.sendToPlayer(player,
                new ModPayloads.ClientboundJindanTribulationPayload(event, duration, intensity));
    }

    /**
     * Per-player state: the quality given to start, which finish reads, and a counter that tick
     * increments before each use.
     */
    private static final class Sequence {
        private final String quality;
        private int tick;

        private Sequence(String quality) {
            this.quality = quality;
        }
    }
}
