/*
 * Drives client-side camera feedback for golden-core flight from static state. A client tick
 * listener reads the player's motion and the selected flying speed, and from them derives a
 * fast-flight flag, a pose blend, a diving flag, and eased FOV-boost and warp-strength values. Two
 * viewport listeners add short, tick-counted speed and dive bursts to that state as field-of-view
 * and pitch/roll offsets, interpolated with the partial tick. Callers run register first, then
 * push state through setControlActive, updateSpeed and triggerDive. The tick handler counts the
 * bursts down only after they are used, and renderers read the pose blend through
 * fastFlightPoseProgress.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public final class JindanFlightEffects {
    private static final String SPEED_EFFECT_NAME = "jindan_speed";
    /**
     * Each raised speed layer adds 0.2 to the persistent FOV target; for example, 10 layers give
     * 2.0, and the 8.0 cap is reached at 40 layers.
     */
    private static final double FOV_PER_SPEED_LAYER = 0.2D;
    private static final double MAX_PERSISTENT_FOV_BOOST = 8.0D;
    /**
     * Upper FOV bound for these effects, unless the FOV already configured is higher, in which
     * case that value becomes the bound.
     */
    private static final double MAX_FLIGHT_FOV = 115.0D;
    private static final int SPEED_BURST_DURATION_TICKS = 8;
    private static final int DIVE_START_DURATION_TICKS = 8;
    private static final int DIVE_IMPACT_DURATION_TICKS = 9;
    private static final float DIVE_MIN_PITCH = 65.0F;
    private static final double DIVE_MIN_DESCENT_SPEED = 0.02D;
    /**
     * A descent counts as a dive when its downward speed is at least 1.35 times the horizontal
     * speed, even without sneaking or a steep pitch.
     */
    private static final double DIVE_VERTICAL_DOMINANCE = 1.35D;
    /**
     * The pose blend reaches 1 after 8 ticks of fast flight, and with the exit step of 1/6 it
     * falls back to 0 in 6 ticks.
     */
    private static final float FAST_FLIGHT_POSE_ENTER_STEP = 0.125F;
    private static final float FAST_FLIGHT_POSE_EXIT_STEP = 1.0F / 6.0F;

    /**
     * Makes register idempotent so the listeners are never added to the event bus twice.
     */
    private static boolean registered;
    private static boolean controlActive;
    private static boolean fastFlightMode;
    /**
     * Summed length of the per-tick movement vectors while fast movement continues. Any slow,
     * grounded or non-flight tick resets it to zero.
     */
    private static double fastFlightDistance;
    /**
     * The previous and current tick blends are kept so that fastFlightPoseProgress can interpolate
     * between them at render time.
     */
    private static float previousFastFlightPoseBlend;
    private static float fastFlightPoseBlend;
    private static boolean diving;
    /**
     * NaN means no speed has been chosen, so the tick handler falls back to the speed reported by
     * the player's abilities.
     */
    private static float selectedSpeed = Float.NaN;
    private static double currentFovBoost;
    private static float currentWarpStrength;
    /**
     * The burst counters count down from their durations. While they are positive they drive both
     * the warp target and the viewport offsets.
     */
    private static int speedBurstTicks;
    private static int speedBurstLayers;
    private static int diveBurstTicks;
    private static int diveBurstDuration;
    private static boolean diveImpact;
    /**
     * Multiplier for dive bursts, always kept between 0.5 and 2.0 by triggerDive.
     */
    private static float diveIntensity = 1.0F;
    private JindanFlightEffects() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(JindanFlightEffects::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(JindanFlightEffects::onComputeFov);
        MinecraftForge.EVENT_BUS.addListener(JindanFlightEffects::onCameraAngles);
    }

    /**
     * Deactivating releases the speed post effect and clears the transient state. The pose blend
     * is kept, so the flight pose still eases out over the following ticks.
     */
    public static void setControlActive(boolean active) {
        controlActive = active;
        if (!active) {
            releasePostEffect(Minecraft.m_91087_());
            resetTransientState();
        }
    }

    /**
     * A non-finite speed leaves the previous selection unchanged. A changedLayers value of 0 or
     * less starts no burst, and larger values are clamped, so 12 becomes 8.
     */
    public static void updateSpeed(float speed, int changedLayers) {
        if (Float.isFinite(speed)) {
            selectedSpeed = Mth.m_14036_(speed, JindanCreativeFlight.minFlyingSpeed(), JindanCreativeFlight.maxFlyingSpeed());
        }
        if (changedLayers > 0) {
            speedBurstLayers = Mth.m_14045_(changedLayers, 1, 8);
            speedBurstTicks = SPEED_BURST_DURATION_TICKS;
        }
    }

    /**
     * A non-finite intensity becomes 1.0 and is then clamped to 0.5–2.0. An impact clears diving
     * only until the next tick recomputes it from motion.
     */
    public static void triggerDive(boolean impact, float intensity) {
        diveImpact = impact;
        diveIntensity = Mth.m_14036_(Float.isFinite(intensity) ? intensity : 1.0F, 0.5F, 2.0F);
        diveBurstDuration = impact ? DIVE_IMPACT_DURATION_TICKS : DIVE_START_DURATION_TICKS;
        diveBurstTicks = diveBurstDuration;
        if (impact) {
            diving = false;
        }
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each tick is counted once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player, all state is dropped, including the control flag, so the caller must
        // activate control again.
        if (minecraft.f_91074_ == null) {
            releasePostEffect(minecraft);
            resetAllState();
            return;
        }

        // The blend is saved before updateFastFlightPoseBlend changes it, which keeps render-time
        // interpolation one tick behind.
        previousFastFlightPoseBlend = fastFlightPoseBlend;
        boolean goldenCoreFlight = controlActive
                && ClientData.jindanFlightControlActive()
                && !ClientData.livingCorpse()
                && minecraft.f_91074_.m_150110_().f_35935_
                && !minecraft.f_91074_.m_7500_()
                && !minecraft.f_91074_.m_5833_();
        float speed = Float.isFinite(selectedSpeed)
                ? selectedSpeed
                : minecraft.f_91074_.m_150110_().m_35942_();
        Vec3 movement = minecraft.f_91074_.m_20184_();
        boolean fastMovement = goldenCoreFlight && !minecraft.f_91074_.m_20096_()
                && JindanCreativeFlight.isFastFlightMovement(movement);
        if (fastMovement) {
            // Fast-flight mode starts once the summed distance reaches the entry distance. The
            // 1e-4 margin absorbs rounding in the accumulated doubles.
            fastFlightDistance += movement.m_82553_();
            fastFlightMode = fastFlightDistance + 1.0E-4D >= JindanCreativeFlight.fastFlightEntryDistance();
        } else {
            fastFlightDistance = 0.0D;
            fastFlightMode = false;
        }
        updateFastFlightPoseBlend(minecraft.f_91074_);

        int raisedLayers = raisedLayers(speed);
        // The value is at least 1, so the division into layerProgress below can never divide by
        // zero.
        int maxRaisedLayers = Math.max(1, Math.round(
                (JindanCreativeFlight.maxFlyingSpeed() - JindanCreativeFlight.defaultFlyingSpeed())
                        / JindanCreativeFlight.flyingSpeedStep()));
        float layerProgress = Mth.m_14036_((float) raisedLayers / maxRaisedLayers, 0.0F, 1.0F);
        double horizontalSpeed = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        boolean movingFast = goldenCoreFlight && JindanCreativeFlight.isDownwardSmashSpeed(speed);
        // A dive needs a downward-smash speed and a downward velocity of at least 0.02, plus one
        // of these: sneaking, a pitch of 65 or more, or a vertically dominant motion.
        boolean descending = movingFast
                && movement.f_82480_ <= -DIVE_MIN_DESCENT_SPEED
                && (minecraft.f_91074_.m_6144_()
                        || minecraft.f_91074_.m_146909_() >= DIVE_MIN_PITCH
                        || -movement.f_82480_ >= horizontalSpeed * DIVE_VERTICAL_DOMINANCE);
        diving = descending;

        double targetFovBoost = fastFlightMode ? Math.min(MAX_PERSISTENT_FOV_BOOST, raisedLayers * FOV_PER_SPEED_LAYER) : 0.0D;
        if (descending) {
            // A dive adds between 3 and 7 to the FOV target. For example, a downward speed of 0.52
            // gives 3 + 0.5 × 4 = 5.
            targetFovBoost += Mth.m_14008_(3.0D + (-movement.f_82480_ - DIVE_MIN_DESCENT_SPEED) * 4.0D, 3.0D, 7.0D);
        }

        float targetWarpStrength = 0.0F;
        if (fastFlightMode) {
            // fastSpeedBlend reaches 0.5 at a speed of 0.785. The moving factor is 0 at or below
            // 0.035 and 1 from 0.215, so a near-stationary player gets no warp.
            float fastSpeedBlend = Mth.m_14036_(((float) movement.m_82553_() - 0.16F) / 1.25F, 0.0F, 1.0F);
            float moving = Mth.m_14036_(((float) movement.m_82553_() - 0.035F) / 0.18F, 0.0F, 1.0F);
            targetWarpStrength = Math.max(layerProgress * 0.88F, fastSpeedBlend * 0.72F) * moving;
        }
        if (descending) {
            // A dive puts a floor of 0.76 under the warp, rising to 1.0 at a downward speed of
            // 1.5.
            targetWarpStrength = Math.max(targetWarpStrength, Mth.m_14036_(0.76F + (float) -movement.f_82480_ * 0.16F, 0.76F, 1.0F));
        }
        if (speedBurstTicks > 0) {
            // A speed burst raises the warp to at least 0.68 plus 0.04 per layer, so 8 layers
            // reach the 1.0 cap.
            targetWarpStrength = Math.max(targetWarpStrength, Math.min(1.0F, 0.68F + speedBurstLayers * 0.04F));
        }
        if (diveBurstTicks > 0) {
            targetWarpStrength = Math.max(targetWarpStrength, diveImpact ? 1.0F : 0.88F);
        }

        // The boost eases toward its target, moving 28% of the gap per tick when rising and 16%
        // when falling. Once the target is zero, a small remainder snaps to 0 so the boost does
        // not decay forever.
        double fovResponse = targetFovBoost > currentFovBoost ? 0.28D : 0.16D;
        currentFovBoost += (targetFovBoost - currentFovBoost) * fovResponse;
        if (targetFovBoost == 0.0D && Math.abs(currentFovBoost) < 0.01D) {
            currentFovBoost = 0.0D;
        }

        float warpResponse = targetWarpStrength > currentWarpStrength ? 0.42F : 0.18F;
        currentWarpStrength += (targetWarpStrength - currentWarpStrength) * warpResponse;
        if (targetWarpStrength == 0.0F && currentWarpStrength < 0.005F) {
            currentWarpStrength = 0.0F;
        }

        updatePostEffect(minecraft);

        // The counters are decremented only after this tick's targets are built, so the viewport
        // handlers see the full count first and interpolate downward with the partial tick.
        if (speedBurstTicks > 0) {
            speedBurstTicks--;
        }
        if (diveBurstTicks > 0) {
            diveBurstTicks--;
        }
    }

    private static void onComputeFov(ViewportEvent.ComputeFov event) {
        // The offset is applied only when the configured FOV is in use and the camera is following
        // the local player.
        if (!event.usedConfiguredFov() || !isLocalPlayerCamera(event)) {
            return;
        }
        // The burst peaks at 2.5 + 0.45 per layer, which is 6.1 for 8 layers, shaped by the
        // attack/decay envelope.
        double speedBurst = speedBurstEnvelope(event.getPartialTick()) * (2.5D + speedBurstLayers * 0.45D);
        double diveBurst = 0.0D;
        if (diveBurstTicks > 0) {
            float envelope = diveBurstEnvelope(event.getPartialTick());
            if (diveImpact) {
                float progress = diveBurstProgress(event.getPartialTick());
                // Impact rebound: over progress 0.18 to 0.50, the FOV offset moves from −4, a
                // narrowing, to +2, then scales with the envelope and intensity.
                float rebound = smoothStep(Mth.m_14036_((progress - 0.18F) / 0.32F, 0.0F, 1.0F));
                diveBurst = envelope * Mth.m_14139_(rebound, -4.0D, 2.0D) * diveIntensity;
            } else {
                diveBurst = envelope * 5.0D * diveIntensity;
            }
        }
        // The total offset is clamped to −4..12, and the final FOV is kept between 30 and
        // max(configured FOV, 115).
        double boost = Mth.m_14008_(currentFovBoost + speedBurst + diveBurst, -4.0D, 12.0D);
        double maximumFov = Math.max(event.getFOV(), MAX_FLIGHT_FOV);
        event.setFOV(Mth.m_14008_(event.getFOV() + boost, 30.0D, maximumFov));
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Nothing is done without an active burst or dive, which avoids reading the options for
        // idle frames.
        if ((speedBurstTicks <= 0 && diveBurstTicks <= 0 && !diving) || !isLocalPlayerCamera(event)) {
            return;
        }
        float pitch = event.getPitch();
        float roll = event.getRoll();
        if (speedBurstTicks > 0) {
            double elapsed = speedBurstElapsed(event.getPartialTick());
            float envelope = speedBurstEnvelope(event.getPartialTick());
            float strength = envelope * (0.55F + speedBurstLayers * 0.11F);
            // Different sine and cosine frequencies on pitch and roll give a shake rather than a
            // straight tilt.
            pitch += (float) Math.sin(elapsed * 2.65D) * strength;
            roll += (float) Math.cos(elapsed * 2.15D) * strength * 0.7F;
        }
        if (diveBurstTicks > 0) {
            double elapsed = diveBurstElapsed(event.getPartialTick());
            float envelope = diveBurstEnvelope(event.getPartialTick());
            float strength = envelope * diveIntensity * (diveImpact ? 3.35F : 1.45F);
            pitch += (float) Math.sin(elapsed * (diveImpact ? 3.05D : 1.9D)) * strength;
            roll += (float) Math.cos(elapsed * (diveImpact ? 2.55D : 1.55D)) * strength * 0.6F;
        }
        float tilt = Minecraft.m_91087_().f_91066_.m_269326_().m_231551_().floatValue();
        // The accumulated offset is clamped to ±1.25 degrees and then scaled by a float value read
        // from the client options. A value of 0 therefore disables the shake.
        event.setPitch(event.getPitch() + Mth.m_14036_(pitch - event.getPitch(), -1.25F, 1.25F) * tilt);
        event.setRoll(event.getRoll() + Mth.m_14036_(roll - event.getRoll(), -1.25F, 1.25F) * tilt);
    }

    private static void updatePostEffect(Minecraft minecraft) {
        // No post-process chain is activated; a leftover speed effect is only released.
        releasePostEffect(minecraft);
    }

    private static void releasePostEffect(Minecraft minecraft) {
        // Only a post chain whose name contains the speed effect name is shut down, so chains from
        // other sources are left running.
        if (minecraft != null && isOurPostEffect(minecraft.f_91063_.m_109149_())) {
            minecraft.f_91063_.m_109086_();
        }
    }

    private static boolean isOurPostEffect(PostChain effect) {
        return effect != null && effect.m_110022_().contains(SPEED_EFFECT_NAME);
    }

    /**
     * Counts whole speed steps above the default flying speed, rounded. For example, a speed two
     * steps above gives 2, and any speed below the default gives 0.
     */
    private static int raisedLayers(float speed) {
        return Math.max(0, Math.round((speed - JindanCreativeFlight.defaultFlyingSpeed()) / JindanCreativeFlight.flyingSpeedStep()));
    }

    public static float fastFlightPoseProgress(Player player, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns 0 for any player other than the local one, and when m_21255_ holds for the
        // player.
        if (player == null || player != minecraft.f_91074_ || player.m_21255_()) {
            return 0.0F;
        }
        // The partial tick is clamped before lerping between the two stored blends, and the result
        // is eased with smoothStep.
        float interpolated = Mth.m_14179_(Mth.m_14036_(partialTick, 0.0F, 1.0F),
                previousFastFlightPoseBlend, fastFlightPoseBlend);
        return smoothStep(interpolated);
    }

    /**
     * The blend is evaluated at the end of the tick, and anything above 0.001 counts as still in
     * the pose.
     */
    public static boolean shouldUseFastFlightPose(Player player) {
        return fastFlightPoseProgress(player, 1.0F) > 0.001F;
    }

    private static void updateFastFlightPoseBlend(Player player) {
        boolean entering = fastFlightMode && !player.m_21255_();
        if (entering) {
            fastFlightPoseBlend = Math.min(1.0F, fastFlightPoseBlend + FAST_FLIGHT_POSE_ENTER_STEP);
        } else {
            fastFlightPoseBlend = Math.max(0.0F, fastFlightPoseBlend - FAST_FLIGHT_POSE_EXIT_STEP);
        }
    }

    private static boolean isLocalPlayerCamera(ViewportEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && event.getCamera().m_90592_() == minecraft.f_91074_;
    }

    /**
     * The envelope rises over the first 2 ticks and falls over the next 6, so it reaches 0 at the
     * 8-tick burst duration.
     */
    private static float speedBurstEnvelope(double partialTick) {
        if (speedBurstTicks <= 0) {
            return 0.0F;
        }
        double elapsed = speedBurstElapsed(partialTick);
        float attack = smoothStep(Mth.m_14036_((float) (elapsed / 2.0D), 0.0F, 1.0F));
        float decay = smoothStep(Mth.m_14036_((float) ((elapsed - 2.0D) / 6.0D), 0.0F, 1.0F));
        return attack * (1.0F - decay);
    }

    /**
     * Time since the burst began. With 8 ticks left and a partial tick of 0.5, elapsed is 8 − 7.5
     * = 0.5.
     */
    private static double speedBurstElapsed(double partialTick) {
        return SPEED_BURST_DURATION_TICKS - Math.max(0.0D, speedBurstTicks - partialTick);
    }

    private static float diveBurstEnvelope(double partialTick) {
        if (diveBurstTicks <= 0 || diveBurstDuration <= 0) {
            return 0.0F;
        }
        double elapsed = diveBurstElapsed(partialTick);
        // Impacts rise faster, over 1.25 ticks, and decay over the rest of their 9 ticks. The
        // max(1, ...) keeps the decay divisor positive.
        double attackTicks = diveImpact ? 1.25D : 2.0D;
        float attack = smoothStep(Mth.m_14036_((float) (elapsed / attackTicks), 0.0F, 1.0F));
        float decay = smoothStep(Mth.m_14036_((float) ((elapsed - attackTicks) / Math.max(1.0D, diveBurstDuration - attackTicks)), 0.0F, 1.0F));
        return attack * (1.0F - decay);
    }

    /**
     * Fraction of the burst duration elapsed. Math.max(1, ...) avoids a division by zero when no
     * dive has been triggered.
     */
    private static float diveBurstProgress(double partialTick) {
        return Mth.m_14036_((float) (diveBurstElapsed(partialTick) / Math.max(1, diveBurstDuration)), 0.0F, 1.0F);
    }

    private static double diveBurstElapsed(double partialTick) {
        return diveBurstDuration - Math.max(0.0D, diveBurstTicks - partialTick);
    }

    /**
     * Smoothstep 3x² − 2x³ on the clamped input. For example, 0.25 maps to 0.15625 and 0.5 stays
     * 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Leaves controlActive and the pose blends untouched, so a deactivated flight can still fade
     * its pose.
     */
    private static void resetTransientState() {
        selectedSpeed = Float.NaN;
        fastFlightMode = false;
        fastFlightDistance = 0.0D;
        currentFovBoost = 0.0D;
        currentWarpStrength = 0.0F;
        speedBurstTicks = 0;
        speedBurstLayers = 0;
        diveBurstTicks = 0;
        diveBurstDuration = 0;
        diving = false;
        diveImpact = false;
        diveIntensity = 1.0F;
    }

    /**
     * Full reset used when there is no player, which also zeroes both pose blends immediately.
     */
    private static void resetAllState() {
        controlActive = false;
        resetTransientState();
        previousFastFlightPoseBlend = 0.0F;
        fastFlightPoseBlend = 0.0F;
    }
}
