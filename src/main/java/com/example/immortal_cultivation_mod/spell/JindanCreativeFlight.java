/*
 * Server-side flight granted by cultivation realm: once a player with the toggle on reaches realm
 * index 3 or more, tick() grants flight, applies their chosen speed and charges qi (or blood) once
 * a second while they fly. All state lives in the player's persistent data under the tag keys
 * below, so per-tick helpers (fast-flight distance, periodic boom counter, dive cooldown and
 * landing grace) keep counting across ticks and are cleared by the reset helpers whenever flight
 * stops or an external flight source takes over. adjustSpeed changes the stored speed from scroll
 * packets. Players with sufficient undead powers get the speed control without the qi charge.
 * Visual and sound effects are sent to clients as particles, sounds and mod payloads.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class JindanCreativeFlight {

    /**
     * Base charge while flying at or below the default speed; each raised step above default adds
     * 10% of this.
     */
    private static final int QI_PER_SECOND = 100;
    private static final double QI_COST_PER_RAISED_LAYER = 0.10D;
    /**
     * Caps one scroll packet to eight steps, so a single adjustSpeed call moves the speed by at
     * most 8 × 0.025 = 0.2.
     */
    private static final int MAX_SCROLL_STEPS_PER_PACKET = 8;
    /**
     * Divisor for the speed multiplier shown to the player: the default 0.10 displays as "2.0".
     */
    private static final float VANILLA_FLYING_SPEED = 0.05F;
    private static final float DEFAULT_FLYING_SPEED = 0.10F;
    private static final float MIN_FLYING_SPEED = 0.025F;
    private static final float MAX_FLYING_SPEED = 1.00F;
    private static final float FLYING_SPEED_STEP = 0.025F;
    private static final float FLIGHT_MODE_SPEED = 0.50F;
    private static final float DOWNWARD_SMASH_SPEED = 0.75F;
    private static final double FAST_FLIGHT_MIN_BLOCKS_PER_SECOND = 5.0D;
    /**
     * Blocks per tick: 5 blocks per second over 20 ticks gives 0.25, compared squared (0.0625)
     * against the motion vector to avoid a square root.
     */
    private static final double FAST_FLIGHT_MIN_MOVEMENT = FAST_FLIGHT_MIN_BLOCKS_PER_SECOND / 20.0D;
    private static final double FAST_FLIGHT_MIN_MOVEMENT_SQR = FAST_FLIGHT_MIN_MOVEMENT * FAST_FLIGHT_MIN_MOVEMENT;
    /**
     * Vertical motion above this counts as climbing and disqualifies fast flight.
     */
    private static final double FAST_FLIGHT_MAX_ASCENT_SPEED = 0.04D;
    /**
     * Blocks of qualifying travel needed before fast-flight mode switches on; at the
     * 0.25-blocks-per-tick minimum that is 40 ticks.
     */
    private static final double FAST_FLIGHT_ENTRY_DISTANCE = 10.0D;
    private static final int PERIODIC_FLIGHT_BOOM_INTERVAL_TICKS = 60;
    /**
     * Pitch in degrees; at or above this the player is looking steeply downward.
     */
    private static final float DIVE_MIN_PITCH = 65.0F;
    private static final double DIVE_MIN_DESCENT_SPEED = 0.12D;
    private static final double DIVE_SHIFT_MIN_DESCENT_SPEED = 0.02D;
    /**
     * Once a dive is active, vertical motion at or above -0.04 (slower descent, hovering or
     * climbing) ends it.
     */
    private static final double DIVE_PULL_OUT_SPEED = -0.04D;
    /**
     * Without the steep pitch, descent must be at least 1.35 times the horizontal speed to count
     * as straight down.
     */
    private static final double DIVE_VERTICAL_DOMINANCE = 1.35D;
    /**
     * Ticks after a dive starts before another dive may start.
     */
    private static final int DIVE_REENTRY_COOLDOWN_TICKS = 18;
    /**
     * Ticks after the last shift-smash tick during which touching the ground still produces an
     * impact shockwave.
     */
    private static final int DIVE_LANDING_GRACE_TICKS = 10;
    private static final String ENABLED_TAG = "ImmortalCultivationJindanCreativeFlight";
    private static final String GRANTED_TAG = "ImmortalCultivationJindanCreativeFlightGranted";
    private static final String WAS_AIRBORNE_TAG = "ImmortalCultivationJindanCreativeFlightAirborne";
    private static final String SPEED_TAG = "ImmortalCultivationJindanCreativeFlightSpeed";
    private static final String ORIGINAL_SPEED_TAG = "ImmortalCultivationJindanCreativeFlightOriginalSpeed";
    private static final String EXTERNAL_SPEED_SUSPENDED_TAG = "ImmortalCultivationJindanCreativeFlightSpeedSuspended";
    private static final String CONTROL_SYNC_INITIALIZED_TAG = "ImmortalCultivationJindanFlightControlSyncInitialized";
    private static final String CONTROL_ACTIVE_TAG = "ImmortalCultivationJindanFlightControlActive";
    private static final String FAST_FLIGHT_DISTANCE_TAG = "ImmortalCultivationJindanFastFlightDistance";
    private static final String FAST_FLIGHT_ACTIVE_TAG = "ImmortalCultivationJindanFastFlightActive";
    private static final String PERIODIC_FLIGHT_BOOM_TICKS_TAG = "ImmortalCultivationJindanMaxSpeedBoomTicks";
    private static final String DIVE_ACTIVE_TAG = "ImmortalCultivationJindanFlightDiveActive";
    private static final String DIVE_PEAK_SPEED_TAG = "ImmortalCultivationJindanFlightDivePeakSpeed";
    private static final String DIVE_COOLDOWN_TAG = "ImmortalCultivationJindanFlightDiveCooldown";
    private static final String DIVE_AGE_TAG = "ImmortalCultivationJindanFlightDiveAge";
    private static final String DIVE_LANDING_GRACE_TAG = "ImmortalCultivationJindanFlightDiveLandingGrace";
    public static final double BASE_TRAVEL_SPEED = 0.54D;
    private static final DustParticleOptions FLIGHT_WHITE = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 1.75F);

    private JindanCreativeFlight() {
    }

    public static float defaultFlyingSpeed() {
        return DEFAULT_FLYING_SPEED;
    }

    public static float minFlyingSpeed() {
        return MIN_FLYING_SPEED;
    }

    public static float maxFlyingSpeed() {
        return MAX_FLYING_SPEED;
    }

    public static float flyingSpeedStep() {
        return FLYING_SPEED_STEP;
    }

    /**
     * Stores the toggle and pushes an inactive control state to the client; flight is revoked at
     * once only when disabling while no flying sword or Yufeng effect supplies flight, otherwise
     * the next tick decides.
     */
    public static void setEnabled(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(ENABLED_TAG, enabled);
        syncControlActive(player, false);
        if (!enabled && !hasExternalFlight(player)) {
            revokeIfOwned(player);
        }
    }

    public static void tick(ServerPlayer player) {
        // An external flight source wins: all local dive, fast-flight and boom counters are
        // dropped and, if this class granted flight, the selected speed is swapped back for the
        // original one.
        if (hasExternalFlight(player)) {
            resetDiveState(player);
            resetFastFlightState(player);
            resetPeriodicFlightBoom(player);
            suspendSelectedSpeedForExternalFlight(player);
            syncControlActive(player, false);
            return;
        }
        // Clearing the suspension marker lets a later external flight suspend the speed again.
        player.getPersistentData().m_128473_(EXTERNAL_SPEED_SUSPENDED_TAG);
        // Undead flight only applies the selected speed; no realm check, qi charge, grant
        // bookkeeping or effects run for it.
        if (isUndeadFlightAvailable(player)) {
            resetDiveState(player);
            resetFastFlightState(player);
            resetPeriodicFlightBoom(player);
            boolean abilitiesChanged = false;
            syncControlActive(player, true);

            float selectedSpeed = selectedSpeed(player);
            // The 0.0001 tolerance avoids re-sending abilities every tick over float rounding.
            if (Math.abs(player.m_150110_().m_35942_() - selectedSpeed) > 0.0001F) {
                player.m_150110_().m_35943_(selectedSpeed);
                abilitiesChanged = true;
            }
            if (abilitiesChanged) {
                player.m_6885_();
            }
            return;
        }

        boolean enabled = player.getPersistentData().m_128471_(ENABLED_TAG);
        // Realm index 3 is the first realm allowed this flight; lower realms lose any flight this
        // class granted.
        boolean eligible = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()) >= 3;
        if (!enabled || !eligible) {
            revokeIfOwned(player);
            return;
        }
        // Creative and spectator modes have their own flight, so this class withdraws its grant
        // instead of fighting over the abilities.
        if (player.m_7500_() || player.m_5833_()) {
            revokeIfOwned(player);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        float selectedSpeed = selectedSpeed(player);
        // Cost grows with the selected speed, then the ward and spirit seal may adjust it; the
        // affordability check uses the seal-adjusted figure every tick, so flight is withdrawn as
        // soon as the player cannot pay.
        int layeredQiCost = qiCostPerSecond(selectedSpeed);
        int flightCost = TalismanWardEntity.adjustFlightQiCost(player, layeredQiCost);
        int estimatedCost = SpiritSealSystem.adjustSustainQiCost(player, flightCost);
        if (!ServerEvents.canAffordQiOrBlood(data, estimatedCost)) {
            suspendForNoQi(player);
            return;
        }

        boolean ownsFlight = player.getPersistentData().m_128471_(GRANTED_TAG);
        // Flight already allowed by something other than this class is left alone; only the local
        // counters are cleared and the control state goes inactive, without revoking anything.
        if (!ownsFlight && player.m_150110_().f_35936_) {
            resetDiveState(player);
            resetFastFlightState(player);
            resetPeriodicFlightBoom(player);
            syncControlActive(player, false);
            return;
        }

        boolean abilitiesChanged = false;
        if (!ownsFlight) {
            // The speed before the grant is saved so revokeIfOwned can put it back.
            player.getPersistentData().m_128350_(ORIGINAL_SPEED_TAG, player.m_150110_().m_35942_());
            player.m_150110_().f_35936_ = true;
            player.getPersistentData().m_128379_(GRANTED_TAG, true);
            abilitiesChanged = true;
        } else if (!player.getPersistentData().m_128441_(ORIGINAL_SPEED_TAG)) {
            player.getPersistentData().m_128350_(ORIGINAL_SPEED_TAG, player.m_150110_().m_35942_());
        }

        // Re-asserts permission to fly in case something else turned it off while the grant was
        // still recorded.
        if (!player.m_150110_().f_35936_) {
            player.m_150110_().f_35936_ = true;
            abilitiesChanged = true;
        }
        syncControlActive(player, true);
        if (Math.abs(player.m_150110_().m_35942_() - selectedSpeed) > 0.0001F) {
            player.m_150110_().m_35943_(selectedSpeed);
            abilitiesChanged = true;
        }

        boolean fastFlightMode = tickFastFlightMode(player, selectedSpeed);
        tickPeriodicFlightBoom(player, selectedSpeed, fastFlightMode);
        // Dive handling only counts as smash-capable while actually flying at 0.75 or faster.
        tickDive(player, selectedSpeed, player.m_150110_().f_35935_ && isDownwardSmashSpeed(selectedSpeed));

        // Flying is switched off only on the first grounded tick after being airborne, so landing
        // drops the player out of flight mode without blocking takeoff from the ground.
        if (player.m_20096_()) {
            if (player.getPersistentData().m_128471_(WAS_AIRBORNE_TAG) && player.m_150110_().f_35935_) {
                player.m_150110_().f_35935_ = false;
                abilitiesChanged = true;
            }
            player.getPersistentData().m_128473_(WAS_AIRBORNE_TAG);
        } else {
            player.getPersistentData().m_128379_(WAS_AIRBORNE_TAG, true);
        }

        // Charges once every 20 ticks and only while flying; a player who is allowed to fly but
        // standing pays nothing. The charge runs after the landing check, so a tick that just
        // landed is free.
        if (player.m_150110_().f_35935_ && player.f_19797_ % 20 == 0) {
            if (!ServerEvents.spendSustainedQiOrBlood(player, data, flightCost)) {
                suspendForNoQi(player);
                return;
            }
            ServerEvents.syncPlayerData(player);
        }

        if (abilitiesChanged) {
            player.m_6885_();
        }
    }

    /**
     * Only the toggle and the clamped speed carry over; the grant flag and saved speed do not, so
     * tick() grants afresh on the new player and records its speed then.
     */
    public static void copyPersistentData(Player original, Player copy) {
        if (original.getPersistentData().m_128471_(ENABLED_TAG)) {
            copy.getPersistentData().m_128379_(ENABLED_TAG, true);
        }
        if (original.getPersistentData().m_128441_(SPEED_TAG)) {
            copy.getPersistentData().m_128350_(SPEED_TAG, clampSpeed(original.getPersistentData().m_128457_(SPEED_TAG)));
        }
    }

    /**
     * Applies scroll input while flying under this class's grant or undead flight. A request of
     * zero, or creative, spectator or external flight, does nothing and shows no message.
     */
    public static void adjustSpeed(ServerPlayer player, int requestedSteps) {
        int realmIndex = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        boolean undeadFlight = isUndeadFlightAvailable(player);
        boolean jindanFlight = player.getPersistentData().m_128471_(ENABLED_TAG)
                && player.getPersistentData().m_128471_(GRANTED_TAG)
                && realmIndex >= 3;
        if (requestedSteps == 0 || (!jindanFlight && !undeadFlight) || !player.m_150110_().f_35935_
                || player.m_7500_() || player.m_5833_() || hasExternalFlight(player)) {
            return;
        }

        // Example: at 0.10 with +3 requested, next speed is 0.175 and changedLayers = round(0.075
        // / 0.025) = 3. At the 1.00 cap any increase clamps back, nothing is stored, but the
        // message still shows.
        int steps = Mth.m_14045_(requestedSteps, -MAX_SCROLL_STEPS_PER_PACKET, MAX_SCROLL_STEPS_PER_PACKET);
        float currentSpeed = selectedSpeed(player);
        float nextSpeed = clampSpeed(currentSpeed + steps * FLYING_SPEED_STEP);
        int changedLayers = 0;
        if (Math.abs(nextSpeed - currentSpeed) > 0.0001F) {
            changedLayers = Math.round((nextSpeed - currentSpeed) / FLYING_SPEED_STEP);
            player.getPersistentData().m_128350_(SPEED_TAG, nextSpeed);
            player.m_150110_().m_35943_(nextSpeed);
            player.m_6885_();
            // Speed sync and the burst are only for realm flight; undead flight only gets the
            // stored speed and the message.
            if (jindanFlight && !undeadFlight) {
                ModPayloads.syncJindanFlightSpeed(player, nextSpeed, changedLayers);
                if (changedLayers > 0) {
                    emitSpeedLayerBurst(player, changedLayers, nextSpeed);
                }
            }
        }

        // Example: 0.175 / 0.05 formats as "3.5", shown with the cost for that speed.
        String multiplier = String.format(Locale.ROOT, "%.1f", nextSpeed / VANILLA_FLYING_SPEED);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.jindan_flight_speed",
                multiplier,
                qiCostPerSecond(nextSpeed)
        ), true);
    }

    /**
     * Counts whole 0.025 steps above the default 0.10; slower speeds count as zero, so the floor
     * is 100. Example: 0.25 is six raised steps, 100 × 1.6 before conversion to an int.
     */
    private static int qiCostPerSecond(float selectedSpeed) {
        int raisedLayers = Math.max(0, Math.round((selectedSpeed - DEFAULT_FLYING_SPEED) / FLYING_SPEED_STEP));
        return Mth.m_14165_(QI_PER_SECOND * (1.0D + raisedLayers * QI_COST_PER_RAISED_LAYER));
    }

    /**
     * Accumulates distance only over consecutive qualifying ticks (flying, airborne, at least 0.25
     * blocks per tick, not climbing faster than 0.04); any non-qualifying tick wipes the total, so
     * the 10 blocks must be continuous.
     */
    private static boolean tickFastFlightMode(ServerPlayer player, float selectedSpeed) {
        CompoundTag persistentData = player.getPersistentData();
        boolean wasActive = persistentData.m_128471_(FAST_FLIGHT_ACTIVE_TAG);
        Vec3 movement = player.m_20184_();

        boolean qualifying = player.m_150110_().f_35935_
                && !player.m_20096_()
                && isFastFlightMovement(movement);
        if (!qualifying) {
            resetFastFlightState(player);
            return false;
        }

        double travelled = persistentData.m_128459_(FAST_FLIGHT_DISTANCE_TAG) + movement.m_82553_();
        persistentData.m_128347_(FAST_FLIGHT_DISTANCE_TAG, travelled);

        // The 0.0001 slack lets a total that lands just under 10.0 through float rounding still
        // count.
        if (travelled + 0.0001D < FAST_FLIGHT_ENTRY_DISTANCE) {
            persistentData.m_128473_(FAST_FLIGHT_ACTIVE_TAG);
            return false;
        }

        persistentData.m_128379_(FAST_FLIGHT_ACTIVE_TAG, true);
        // A burst marks entering the mode, except at smash speed while diving straight down, where
        // tickDive can emit its own dive-start shockwave instead.
        if (!wasActive && (!isDownwardSmashSpeed(selectedSpeed) || !isStraightDownDive(player, movement))) {
            emitSpeedLayerBurst(player, 1, selectedSpeed);
        }
        return true;
    }

    /**
     * Counts ticks only while in fast-flight mode at 0.75 or faster; leaving either condition
     * restarts the count, so a boom needs 60 unbroken ticks (3 seconds).
     */
    private static void tickPeriodicFlightBoom(ServerPlayer player, float selectedSpeed, boolean fastFlightMode) {
        CompoundTag persistentData = player.getPersistentData();
        if (!fastFlightMode || !isDownwardSmashSpeed(selectedSpeed)) {
            resetPeriodicFlightBoom(player);
            return;
        }

        int boomTicks = persistentData.m_128451_(PERIODIC_FLIGHT_BOOM_TICKS_TAG) + 1;
        if (boomTicks >= PERIODIC_FLIGHT_BOOM_INTERVAL_TICKS) {
            emitPeriodicFlightBoom(player, selectedSpeed);
            boomTicks = 0;
        }
        persistentData.m_128405_(PERIODIC_FLIGHT_BOOM_TICKS_TAG, boomTicks);
    }

    /**
     * Runs every flight tick: counts down the re-entry cooldown and landing grace, fires an impact
     * when an active dive or recent shift-smash is about to hit ground, otherwise grows an active
     * dive or starts a new one.
     */
    private static void tickDive(ServerPlayer player, float selectedSpeed, boolean downwardSmashEnabled) {
        CompoundTag persistentData = player.getPersistentData();
        // The value read here is the pre-decrement one and is the one tested when deciding whether
        // a new dive may start.
        int cooldown = persistentData.m_128451_(DIVE_COOLDOWN_TAG);
        if (cooldown > 0) {
            persistentData.m_128405_(DIVE_COOLDOWN_TAG, cooldown - 1);
        } else {
            persistentData.m_128473_(DIVE_COOLDOWN_TAG);
        }

        boolean active = persistentData.m_128471_(DIVE_ACTIVE_TAG);
        Vec3 movement = player.m_20184_();
        // Holding shift while airborne at smash speed keeps the landing grace topped up to 10
        // ticks; once released it counts down and is removed when it would reach zero.
        boolean shiftSmash = downwardSmashEnabled && player.m_6144_() && !player.m_20096_();
        if (shiftSmash) {
            persistentData.m_128405_(DIVE_LANDING_GRACE_TAG, DIVE_LANDING_GRACE_TICKS);
        } else {
            int landingGrace = persistentData.m_128451_(DIVE_LANDING_GRACE_TAG);
            if (landingGrace > 1) {
                persistentData.m_128405_(DIVE_LANDING_GRACE_TAG, landingGrace - 1);
            } else {
                persistentData.m_128473_(DIVE_LANDING_GRACE_TAG);
            }
        }

        int landingGrace = persistentData.m_128451_(DIVE_LANDING_GRACE_TAG);
        // A dive (or a recent shift-smash) that reaches the ground ends in an impact shockwave
        if ((active || landingGrace > 0) && (player.m_20096_() || isDiveImpactImminent(player, movement))) {
            // The impact uses whichever is larger, the recorded peak descent or this tick's
            // descent, so a shift-smash with no active dive still has a strength.
            float peakSpeed = Math.max(persistentData.m_128457_(DIVE_PEAK_SPEED_TAG), (float) Math.max(0.0D, -movement.f_82480_));
            emitDiveImpact(player, diveIntensity(peakSpeed, selectedSpeed));
            // The cooldown survives the impact, so a bounce right after landing cannot immediately
            // start another dive.
            clearDiveState(player, false);
            persistentData.m_128473_(DIVE_LANDING_GRACE_TAG);
            return;
        }

        // Grounded with no dive or grace: just clear dive state.
        if (player.m_20096_()) {
            clearDiveState(player, false);
            persistentData.m_128473_(DIVE_LANDING_GRACE_TAG);
            return;
        }

        if (!downwardSmashEnabled) {
            clearDiveState(player, false);
            return;
        }

        if (active) {
            // Pulling out of the descent ends the dive silently, without an impact.
            if (movement.f_82480_ >= DIVE_PULL_OUT_SPEED) {
                clearDiveState(player, false);
                return;
            }
            float descentSpeed = (float) -movement.f_82480_;
            float peakSpeed = Math.max(persistentData.m_128457_(DIVE_PEAK_SPEED_TAG), descentSpeed);
            persistentData.m_128350_(DIVE_PEAK_SPEED_TAG, peakSpeed);
            // The age drives the trail's pulse timing in emitDiveTrail.
            int diveAge = persistentData.m_128451_(DIVE_AGE_TAG) + 1;
            persistentData.m_128405_(DIVE_AGE_TAG, diveAge);
            emitDiveTrail(player, diveIntensity(peakSpeed, selectedSpeed), diveAge);
            return;
        }

        // A new dive needs the cooldown expired and motion that passes the straight-down test.
        if (cooldown > 0 || !isStraightDownDive(player, movement)) {
            return;
        }

        float descentSpeed = (float) -movement.f_82480_;
        float intensity = diveIntensity(descentSpeed, selectedSpeed);
        persistentData.m_128379_(DIVE_ACTIVE_TAG, true);
        persistentData.m_128350_(DIVE_PEAK_SPEED_TAG, descentSpeed);
        persistentData.m_128405_(DIVE_COOLDOWN_TAG, DIVE_REENTRY_COOLDOWN_TICKS);
        persistentData.m_128405_(DIVE_AGE_TAG, 0);
        emitDiveStart(player, intensity);
        emitDiveTrail(player, intensity, 0);
        // Tells the client a dive started (false) with its intensity; the impact path sends true.
        ModPayloads.syncJindanFlightDive(player, false, intensity);
    }

    /**
     * Shift relaxes the threshold to a 0.02 descent with no angle test. Otherwise descent must
     * reach 0.12 and either pitch be at least 65 degrees or vertical speed dominate; example:
     * descending 0.40 with 0.25 horizontal passes because 0.40 ≥ 0.25 × 1.35 = 0.3375.
     */
    private static boolean isStraightDownDive(ServerPlayer player, Vec3 movement) {
        if (player.m_6144_() && movement.f_82480_ <= -DIVE_SHIFT_MIN_DESCENT_SPEED) {
            return true;
        }
        if (movement.f_82480_ > -DIVE_MIN_DESCENT_SPEED) {
            return false;
        }
        double horizontalSpeed = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        return player.m_146909_() >= DIVE_MIN_PITCH || -movement.f_82480_ >= horizontalSpeed * DIVE_VERTICAL_DOMINANCE;
    }

    private static boolean isDiveImpactImminent(ServerPlayer player, Vec3 movement) {
        if (player.m_20096_()) {
            return true;
        }
        // Rising faster than 0.01 per tick can't be about to land.
        if (movement.f_82480_ > 0.01D) {
            return false;
        }
        // Looks ahead by the descent speed plus 0.30, clamped to 0.30–1.50 blocks; example:
        // descending 0.50 checks 0.80 blocks below. The impact is imminent when the bounding box
        // moved that far down would collide.
        double lookAhead = Mth.m_14008_(Math.max(0.0D, -movement.f_82480_) + 0.30D, 0.30D, 1.50D);
        return !player.m_284548_().m_45756_(player, player.m_20191_().m_82386_(0.0D, -lookAhead, 0.0D));
    }

    /**
     * Example: descent 0.52 at speed 0.75 gives progress 0.725 / 0.975 ≈ 0.744, so 0.85 + 0.40 ×
     * 0.75 + 0.744 × 0.35 ≈ 1.41; results stay within 0.85–2.00.
     */
    private static float diveIntensity(float descentSpeed, float selectedSpeed) {
        float speedProgress = Mth.m_14036_((selectedSpeed - MIN_FLYING_SPEED) / (MAX_FLYING_SPEED - MIN_FLYING_SPEED), 0.0F, 1.0F);
        return Mth.m_14036_(0.85F + Math.max(0.0F, descentSpeed - 0.12F) * 0.75F + speedProgress * 0.35F, 0.85F, 2.00F);
    }

    private static void emitDiveStart(ServerPlayer player, float intensity) {
        Vec3 center = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
        Vec3 movement = player.m_20184_();
        // Without meaningful motion the ring faces straight down.
        Vec3 direction = movement.m_82556_() > 0.001D ? movement.m_82541_() : new Vec3(0.0D, -1.0D, 0.0D);
        // The ring sits 0.72 blocks behind the player along the direction of travel.
        Vec3 ringCenter = center.m_82546_(direction.m_82490_(0.72D));
        emitSonicShockwave(player, ringCenter, direction, intensity);
        playSonicFlightBoom(player, 1.15F * intensity, 0.76F, false);
    }

    private static void emitDiveTrail(ServerPlayer player, float intensity, int diveAge) {
        Vec3 movement = player.m_20184_();
        // A near-still player gets no trail ring since there's no direction to orient it.
        if (movement.m_82556_() < 0.001D) {
            return;
        }
        Vec3 direction = movement.m_82541_();
        Vec3 origin = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.48D, 0.0D);
        // Pulses fire at ages 5 and 14 of every 18-tick cycle, so two weaker rings (78% intensity)
        // per cycle.
        int pulse = Math.floorMod(diveAge, 18);
        if (pulse == 5 || pulse == 14) {
            Vec3 ringCenter = origin.m_82546_(direction.m_82490_(0.82D));
            emitSonicShockwave(player, ringCenter, direction, intensity * 0.78F);
        }
    }

    private static void emitDiveImpact(ServerPlayer player, float intensity) {
        Vec3 impact = diveImpactPoint(player);
        emitSmashShockwave(player, impact.m_82520_(0.0D, 0.10D, 0.0D), intensity);
        playSonicFlightBoom(player, 1.45F * intensity, 0.60F, true);
        ModPayloads.syncJindanFlightDive(player, true, intensity);
    }

    /**
     * Casts four blocks down from just above the feet against block colliders, ignoring fluids,
     * and lifts the hit slightly; a miss falls back to the player's position.
     */
    private static Vec3 diveImpactPoint(ServerPlayer player) {
        Vec3 start = new Vec3(player.m_20185_(), player.m_20191_().f_82289_ + 0.20D, player.m_20189_());
        Vec3 end = start.m_82520_(0.0D, -4.0D, 0.0D);
        BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            return hit.m_82450_().m_82520_(0.0D, 0.06D, 0.0D);
        }
        return player.m_20182_().m_82520_(0.0D, 0.08D, 0.0D);
    }

    /**
     * With a particle count of zero the three offsets are sent as a velocity scaled by the final
     * 1.0, so the ring's facing and its intensity, clamped to 0.75–2.25, travel together as one
     * vector's direction and length.
     */
    private static void emitSonicShockwave(ServerPlayer player, Vec3 center, Vec3 direction, float intensity) {
        Vec3 normal = direction.m_82556_() > 0.001D ? direction.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        float encodedIntensity = Mth.m_14036_(intensity, 0.75F, 2.25F);
        player.m_284548_().m_8767_(
                ModParticles.JINDAN_SONIC_RING.get(),
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                0,
                normal.f_82479_ * encodedIntensity,
                normal.f_82480_ * encodedIntensity,
                normal.f_82481_ * encodedIntensity,
                1.0D
        );
    }

    /**
     * The smash ring has no facing; only its clamped intensity travels, in the first offset.
     */
    private static void emitSmashShockwave(ServerPlayer player, Vec3 center, float intensity) {
        player.m_284548_().m_8767_(
                ModParticles.JINDAN_SMASH_RING.get(),
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                0,
                Mth.m_14036_(intensity, 0.75F, 2.25F),
                0.0D,
                0.0D,
                1.0D
        );
    }

    private static void emitFlightRing(
            ServerPlayer player,
            Vec3 center,
            Vec3 direction,
            int points,
            double radius,
            double outwardSpeed,
            DustParticleOptions color,
            boolean addEndRodGlow
    ) {
        Vec3 normal = direction.m_82556_() > 0.001D ? direction.m_82541_() : new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 side = perpendicularTo(normal);
        Vec3 localUp = side.m_82537_(normal).m_82541_();
        for (int point = 0; point < points; point++) {
            double angle = Math.PI * 2.0D * point / points;
            Vec3 radial = side.m_82490_(Math.cos(angle)).m_82549_(localUp.m_82490_(Math.sin(angle)));
            Vec3 ringPoint = center.m_82549_(radial.m_82490_(radius));
            player.m_284548_().m_8767_(
                    color,
                    ringPoint.f_82479_,
                    ringPoint.f_82480_,
                    ringPoint.f_82481_,
                    0,
                    radial.f_82479_,
                    radial.f_82480_,
                    radial.f_82481_,
                    outwardSpeed
            );
            if (addEndRodGlow && point % 3 == 0) {
                player.m_284548_().m_8767_(
                        ParticleTypes.f_123810_,
                        ringPoint.f_82479_,
                        ringPoint.f_82480_,
                        ringPoint.f_82481_,
                        0,
                        radial.f_82479_,
                        radial.f_82480_,
                        radial.f_82481_,
                        outwardSpeed * 0.72D
                );
            }
        }
    }

    private static void emitWhiteLances(ServerPlayer player, Vec3 origin, Vec3 direction, int lanceCount, double length) {
        Vec3 normal = direction.m_82556_() > 0.001D ? direction.m_82541_() : new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 side = perpendicularTo(normal);
        Vec3 localUp = side.m_82537_(normal).m_82541_();
        int segments = 6;
        for (int lance = 0; lance < lanceCount; lance++) {
            double centered = lance - (lanceCount - 1) * 0.5D;
            Vec3 offset = side.m_82490_(centered * 0.13D).m_82549_(localUp.m_82490_(Math.sin(lance * 2.17D) * 0.16D));
            for (int segment = 0; segment < segments; segment++) {
                double distance = 0.28D + length * segment / (segments - 1.0D);
                Vec3 point = origin.m_82546_(normal.m_82490_(distance)).m_82549_(offset);
                player.m_284548_().m_8767_(
                        segment % 3 == 0 ? ParticleTypes.f_123810_ : FLIGHT_WHITE,
                        point.f_82479_,
                        point.f_82480_,
                        point.f_82481_,
                        1,
                        0.012D,
                        0.012D,
                        0.012D,
                        0.003D
                );
            }
        }
    }

    private static Vec3 perpendicularTo(Vec3 direction) {
        Vec3 reference = Math.abs(direction.f_82480_) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        return direction.m_82537_(reference).m_82541_();
    }

    /**
     * Layers three sounds at the player's block: the first sound slightly quieter and 0.20 higher,
     * the same sound at the clamped pitch, and a third that is louder and lower for impacts and
     * quieter and higher otherwise.
     */
    private static void playSonicFlightBoom(ServerPlayer player, float volume, float pitch, boolean impact) {
        ServerLevel level = player.m_284548_();
        float clampedPitch = Mth.m_14036_(pitch, 0.5F, 1.8F);
        level.m_5594_(
                null,
                player.m_20183_(),
                GameApi.soundValue(SoundEvents.f_11913_),
                SoundSource.PLAYERS,
                volume * 0.82F,
                Mth.m_14036_(clampedPitch + 0.20F, 0.5F, 2.0F)
        );
        level.m_5594_(
                null,
                player.m_20183_(),
                GameApi.soundValue(SoundEvents.f_11913_),
                SoundSource.PLAYERS,
                volume,
                clampedPitch
        );
        level.m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_12090_,
                SoundSource.PLAYERS,
                volume * (impact ? 1.05F : 0.72F),
                Mth.m_14036_(clampedPitch * (impact ? 0.86F : 1.18F), 0.5F, 2.0F)
        );
    }

    /**
     * The cooldown is kept unless asked, so ending one dive doesn't allow an instant new one.
     */
    private static void clearDiveState(ServerPlayer player, boolean clearCooldown) {
        player.getPersistentData().m_128473_(DIVE_ACTIVE_TAG);
        player.getPersistentData().m_128473_(DIVE_PEAK_SPEED_TAG);
        player.getPersistentData().m_128473_(DIVE_AGE_TAG);
        if (clearCooldown) {
            player.getPersistentData().m_128473_(DIVE_COOLDOWN_TAG);
        }
    }

    /**
     * Full reset used when flight stops or changes source: cooldown and landing grace go too.
     */
    private static void resetDiveState(ServerPlayer player) {
        clearDiveState(player, true);
        player.getPersistentData().m_128473_(DIVE_LANDING_GRACE_TAG);
    }

    private static void resetFastFlightState(ServerPlayer player) {
        player.getPersistentData().m_128473_(FAST_FLIGHT_DISTANCE_TAG);
        player.getPersistentData().m_128473_(FAST_FLIGHT_ACTIVE_TAG);
    }

    private static void resetPeriodicFlightBoom(ServerPlayer player) {
        player.getPersistentData().m_128473_(PERIODIC_FLIGHT_BOOM_TICKS_TAG);
    }

    /**
     * Speed progress runs over 0.75–1.00 only, since booms happen only in that range. Example:
     * 0.875 gives 0.5, so strength 1.475, volume 1.34, pitch 0.77.
     */
    private static void emitPeriodicFlightBoom(ServerPlayer player, float selectedSpeed) {
        Vec3 direction = player.m_20184_().m_82556_() > 0.001D
                ? player.m_20184_().m_82541_()
                : player.m_20154_();
        Vec3 center = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
        Vec3 ringCenter = center.m_82546_(direction.m_82490_(1.25D));
        float speedProgress = Mth.m_14036_(
                (selectedSpeed - DOWNWARD_SMASH_SPEED) / (MAX_FLYING_SPEED - DOWNWARD_SMASH_SPEED),
                0.0F,
                1.0F
        );
        float strength = Mth.m_14179_(speedProgress, 1.30F, 1.65F);
        emitSonicShockwave(player, ringCenter, direction, strength);
        playSonicFlightBoom(
                player,
                Mth.m_14179_(speedProgress, 1.26F, 1.42F),
                Mth.m_14179_(speedProgress, 0.82F, 0.72F),
                false
        );
    }

    /**
     * Example: two layers up to 0.50 gives progress ≈ 0.487 and strength 0.85 + 0.24 + 0.17 ≈ 1.26
     * (clamped to 0.90–1.80); faster speeds lower the boom pitch from 1.05 toward 0.72.
     */
    private static void emitSpeedLayerBurst(ServerPlayer player, int increasedLayers, float selectedSpeed) {
        Vec3 center = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
        float speedProgress = Mth.m_14036_(
                (selectedSpeed - MIN_FLYING_SPEED) / (MAX_FLYING_SPEED - MIN_FLYING_SPEED),
                0.0F,
                1.0F
        );
        float strength = Mth.m_14036_(0.85F + increasedLayers * 0.12F + speedProgress * 0.35F, 0.90F, 1.80F);
        // Falls back to the look direction when the player is almost still.
        Vec3 direction = player.m_20184_().m_82556_() > 0.001D
                ? player.m_20184_().m_82541_()
                : player.m_20154_();
        Vec3 ringCenter = center.m_82546_(direction.m_82490_(0.72D));
        emitSonicShockwave(player, ringCenter, direction, strength);
        float boomPitch = Mth.m_14179_(speedProgress, 1.05F, 0.72F);
        playSonicFlightBoom(player, 0.9F + strength * 0.28F, boomPitch, false);
    }

    /**
     * Forces the next syncControlActive call to send its state even if unchanged.
     */
    public static void resetControlSync(ServerPlayer player) {
        player.getPersistentData().m_128473_(CONTROL_SYNC_INITIALIZED_TAG);
    }

    /**
     * True for any of the mod's flight sources while not in creative or spectator; realm flight
     * counts only when enabled, granted and actually flying.
     */
    public static boolean isCultivationFlightActive(ServerPlayer player) {
        if (player == null || player.m_7500_() || player.m_5833_()) {
            return false;
        }
        return player.m_20202_() instanceof FlyingSwordEntity
                || player.m_21023_(ModEffects.YUFENG_JUE.get())
                || player.m_21023_(ModEffects.FROST_FLIGHT.get())
                || (isUndeadFlightAvailable(player) && player.m_150110_().f_35935_)
                || (player.getPersistentData().m_128471_(ENABLED_TAG)
                && player.getPersistentData().m_128471_(GRANTED_TAG)
                && player.m_150110_().f_35935_);
    }

    public static double fastFlightEntryDistance() {
        return FAST_FLIGHT_ENTRY_DISTANCE;
    }

    /**
     * 0.50 is ten times the vanilla speed; the 0.0001 slack accepts float sums that fall just
     * short.
     */
    public static boolean isFastFlightSpeed(float speed) {
        return speed + 0.0001F >= FLIGHT_MODE_SPEED;
    }

    /**
     * A null motion vector is never fast flight.
     */
    public static boolean isFastFlightMovement(Vec3 movement) {
        return movement != null
                && movement.m_82556_() >= FAST_FLIGHT_MIN_MOVEMENT_SQR
                && movement.f_82480_ <= FAST_FLIGHT_MAX_ASCENT_SPEED;
    }

    public static boolean isDownwardSmashSpeed(float speed) {
        return speed + 0.0001F >= DOWNWARD_SMASH_SPEED;
    }

    /**
     * Counters and client state are always cleared; abilities and speed are restored only if this
     * class holds the grant and no external source is flying the player.
     */
    private static void revokeIfOwned(ServerPlayer player) {
        resetDiveState(player);
        resetFastFlightState(player);
        resetPeriodicFlightBoom(player);
        syncControlActive(player, false);
        player.getPersistentData().m_128473_(WAS_AIRBORNE_TAG);
        if (player.getPersistentData().m_128471_(GRANTED_TAG) && !hasExternalFlight(player)) {
            player.getPersistentData().m_128473_(GRANTED_TAG);
            player.getPersistentData().m_128473_(EXTERNAL_SPEED_SUSPENDED_TAG);
            restoreOriginalSpeed(player);
            // Creative and spectator keep their own flight permission and flying state.
            if (!player.m_7500_() && !player.m_5833_() && !hasExternalFlight(player)) {
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
            }
            player.m_6885_();
        }
    }

    private static void suspendForNoQi(ServerPlayer player) {
        revokeIfOwned(player);
    }

    /**
     * Missing or non-finite stored speeds fall back to the default 0.10, others clamp to
     * 0.025–1.00.
     */
    private static float selectedSpeed(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(SPEED_TAG)) {
            return DEFAULT_FLYING_SPEED;
        }
        return clampSpeed(player.getPersistentData().m_128457_(SPEED_TAG));
    }

    private static float clampSpeed(float speed) {
        if (!Float.isFinite(speed)) {
            return DEFAULT_FLYING_SPEED;
        }
        return Mth.m_14036_(speed, MIN_FLYING_SPEED, MAX_FLYING_SPEED);
    }

    private static void restoreOriginalSpeed(ServerPlayer player) {
        float originalSpeed = originalSpeed(player);
        player.getPersistentData().m_128473_(ORIGINAL_SPEED_TAG);
        player.m_150110_().m_35943_(Float.isFinite(originalSpeed) ? originalSpeed : DEFAULT_FLYING_SPEED);
    }

    /**
     * Runs once per external-flight episode, and only for the Yufeng effect without a sword: it
     * restores the pre-grant speed while leaving the grant and saved value in place.
     */
    private static void suspendSelectedSpeedForExternalFlight(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(GRANTED_TAG)
                || player.m_20202_() instanceof FlyingSwordEntity
                || !player.m_21023_(ModEffects.YUFENG_JUE.get())
                || player.getPersistentData().m_128471_(EXTERNAL_SPEED_SUSPENDED_TAG)) {
            return;
        }

        player.getPersistentData().m_128379_(EXTERNAL_SPEED_SUSPENDED_TAG, true);
        float originalSpeed = originalSpeed(player);
        if (Math.abs(player.m_150110_().m_35942_() - originalSpeed) > 0.0001F) {
            player.m_150110_().m_35943_(originalSpeed);
            player.m_6885_();
        }
    }

    private static float originalSpeed(ServerPlayer player) {
        float originalSpeed = player.getPersistentData().m_128441_(ORIGINAL_SPEED_TAG)
                ? player.getPersistentData().m_128457_(ORIGINAL_SPEED_TAG)
                : DEFAULT_FLYING_SPEED;
        return Float.isFinite(originalSpeed) ? originalSpeed : DEFAULT_FLYING_SPEED;
    }

    /**
     * Sends the state to the client only on first use after a reset or when it changes, avoiding a
     * packet every tick.
     */
    private static void syncControlActive(ServerPlayer player, boolean active) {
        boolean initialized = player.getPersistentData().m_128471_(CONTROL_SYNC_INITIALIZED_TAG);
        boolean previous = player.getPersistentData().m_128471_(CONTROL_ACTIVE_TAG);
        if (initialized && previous == active) {
            return;
        }
        player.getPersistentData().m_128379_(CONTROL_SYNC_INITIALIZED_TAG, true);
        player.getPersistentData().m_128379_(CONTROL_ACTIVE_TAG, active);
        ModPayloads.syncJindanFlightControlState(player, active);
    }

    /**
     * The Yufeng effect or riding a flying sword counts as external flight.
     */
    private static boolean hasExternalFlight(ServerPlayer player) {
        return player.m_21023_(ModEffects.YUFENG_JUE.get()) || player.m_20202_() instanceof FlyingSwordEntity;
    }

    /**
     * Requires the player to already be allowed to fly, with undead powers at or above the named
     * rank.
     */
    private static boolean isUndeadFlightAvailable(ServerPlayer player) {
        return player != null
                && !player.m_7500_()
                && !player.m_5833_()
                && player.m_150110_().f_35936_
                && UndeadControl.hasUndeadPowers(player)
                && UndeadControl.isAtLeastRank(player, "飞僵");
    }
}
