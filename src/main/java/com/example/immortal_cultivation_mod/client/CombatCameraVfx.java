/*
 * Turns combat feedback packets and local flame impacts into a short camera shake, a field-of-view
 * pulse and screen overlays. accept and flameImpact arm the shared IMPULSE envelope and set
 * strength, lateral and massive; a new impulse replaces these values rather than adding to them.
 * tick eases the charge zoom and motion values toward their targets, and the camera, fov and
 * screen handlers read all of this state each frame using partial-tick time. Every entry point
 * except the render handlers first calls use, which wipes the state whenever the client level
 * object changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatFeedbackTiming;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-local camera and screen envelopes for visible combat feedback. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class CombatCameraVfx {
    /**
     * Level the current state belongs to; compared by reference so any new level instance resets
     * everything.
     */
    private static ClientLevel world;
    private static final CombatFeedbackTiming IMPULSE = new CombatFeedbackTiming();
    private static float strength;
    private static float lateral;
    private static float chargeZoom;
    private static float motion;
    /**
     * Long.MIN_VALUE means "not started"; screen checks for it before subtracting, so no elapsed
     * time is computed from the sentinel.
     */
    private static long dashStart = Long.MIN_VALUE;
    private static long spatialStart = Long.MIN_VALUE;
    private static boolean massive;

    private CombatCameraVfx() {
    }

    private static void use(ClientLevel level) {
        if (world == level) {
            return;
        }
        world = level;
        IMPULSE.clear();
        motion = 0.0F;
        chargeZoom = 0.0F;
        lateral = 0.0F;
        strength = 0.0F;
        spatialStart = Long.MIN_VALUE;
        dashStart = Long.MIN_VALUE;
        massive = false;
        // Scene effects belong to the previous level and are released when the level changes.
        CombatSceneEffects.release();
    }

    /** Starts the visible local cue, replacing rather than summing overlapping packets. */
    public static void accept(CombatFeedbackPayloads.Effect effect) {
        Minecraft client = Minecraft.m_91087_();
        use(client.f_91073_);
        if (world == null || client.f_91074_ == null
                || !world.m_46472_().m_135782_().equals(effect.dimension())) {
            return;
        }
        long time = world.m_46467_();
        // A DASH_START for another entity does not return here and falls through to be weighed
        // like any other effect.
        boolean self = effect.subjectId() == client.f_91074_.m_19879_();
        if (effect.kind() == CombatFeedbackPayloads.Kind.DASH_START && self) {
            dashStart = time;
            // Flag 0x20 additionally starts the brief local spatial distortion.
            if ((effect.injuryFlags() & 32) != 0) {
                spatialStart = time;
            }
            return;
        }
        if (effect.kind() == CombatFeedbackPayloads.Kind.DASH_STOP) {
            return;
        }
        // Strong effects (intensity 0.8 or more) fade over 24 blocks, weaker ones over 12.
        float distance = CombatFeedbackTiming.distanceWeight(
                client.f_91074_.m_146892_().m_82554_(effect.position()),
                effect.intensity() >= 0.8F ? 24.0 : 12.0);
        if (!self && effect.intensity() < 0.45F) {
            return;
        }
        // Example: another entity's effect at intensity 0.6 with distance weight 0.4 gives 0.24,
        // while the local player's own effect at 0.6 gives 0.6.
        float candidate = (self ? 1.0F : distance) * effect.intensity();
        // Weak candidates are dropped before IMPULSE is consulted, and a false trigger leaves the
        // current strength, lateral and massive untouched.
        if (candidate < 0.025F || !IMPULSE.trigger(time)) {
            return;
        }
        // Right vector is the look direction crossed with world up; its dot product with the hit
        // direction gives -1..1 for which side the hit came from.
        Vec3 right = client.f_91074_.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        lateral = (float) Mth.m_14008_(
                effect.direction().m_82526_(right), -1.0, 1.0);
        // A non-finite direction disables the directional roll rather than destabilizing the camera.
        if (!Float.isFinite(lateral)) {
            lateral = 0.0F;
        }
        strength = Math.min(1.0F, candidate);
        // The distance weight is used here even for the local player, so a strong self effect
        // counts as massive only if its position is also near the eye.
        massive = effect.intensity() >= 0.8F && distance > 0.1F;
    }

    /** Local proximity hook that shares the same impulse budget without a network packet. */
    public static void flameImpact(Vec3 origin, float radius, float charge) {
        Minecraft client = Minecraft.m_91087_();
        use(client.f_91073_);
        if (world == null || client.f_91074_ == null || client.f_91074_.m_5833_()) {
            return;
        }
        double eye = client.f_91074_.m_146892_().m_82554_(origin);
        // Example: radius 4 at an eye distance of 10 gives a gap of 7.6 weighed over 20 blocks,
        // with charge scaling the result from 0.55 up to 1.0.
        double gap = Math.max(0.0, eye - radius * 0.6);
        float candidate = CombatFeedbackTiming.distanceWeight(gap, radius + 16.0F) * (0.55F + 0.45F * charge);
        if (candidate < 0.025F || !IMPULSE.trigger(world.m_46467_())) {
            return;
        }
        Vec3 right = client.f_91074_.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 toward = origin.m_82546_(client.f_91074_.m_146892_());
        // A near-zero offset is not normalized; it gives no sideways roll.
        lateral = toward.m_82556_() < 0.001
                ? 0.0F : (float) toward.m_82541_().m_82526_(right);
        strength = Math.min(1.0F, candidate);
        massive = candidate > 0.35F;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        use(client.f_91073_);
        if (world == null || client.f_91074_ == null || client.m_91104_()) {
            return;
        }
        // Prepared charging contributes its scale above 1, e.g. a scale of 1.6 counts as 0.6 and
        // competes with the heavy-attack progress.
        float holding = Math.max(ClientData.heavyAttackChargeProgress(),
                ClientData.preparedCharging()
                        ? ClientData.preparedChargeScale() - 1.0F : 0.0F);
        float pull = Mth.m_14036_(holding, 0.0F, 1.0F) * 2.5F;
        // Moves 30% of the way toward the target each tick: from 0 toward 2.5 it goes 0.75, then
        // 1.275, then about 1.64.
        chargeZoom += (pull - chargeZoom) * 0.3F;
        float inherited = (float) client.f_91074_.m_20184_().m_82553_();
        float target = client.f_91074_.m_5833_() ? 0.0F
                : Mth.m_14036_((inherited - 1.2F) / 2.5F, 0.0F, 0.45F);
        motion += (target - motion) * 0.3F;
    }

    private static boolean active(Minecraft client) {
        // Does not call use, so the render handlers stay idle until a tick or packet has bound the
        // current level.
        return client.f_91073_ != null && world == client.f_91073_
                && client.f_91074_ != null && !client.m_91104_()
                && client.f_91080_ == null && client.m_91288_() == client.f_91074_
                && !client.f_91074_.m_5833_();
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft client = Minecraft.m_91087_();
        if (!active(client)) {
            return;
        }
        // The realm pressure pulse is applied independently of the combat impulse.
        float realmPulse = RealmPressureClient.pulseAt(client.f_91074_.m_146892_(),
                event.getPartialTick()) * client.f_91066_.m_269326_().m_231551_().floatValue();
        event.setPitch(event.getPitch() + realmPulse * 0.28F);
        event.setRoll(event.getRoll() + realmPulse * 0.12F);

        // Age and envelope value are both read with the partial tick for smooth per-frame motion.
        double age = IMPULSE.age(world.m_46467_(), event.getPartialTick());
        float value = IMPULSE.value(world.m_46467_(), event.getPartialTick());
        if (value <= 0.0F) {
            return;
        }
        float settings = client.f_91066_.m_269326_().m_231551_().floatValue();
        // A short oscillation scaled by the decaying envelope conveys impact without accumulating camera error.
        float oscillation = (float)Math.cos(age * 2.5)
                * (value * strength * settings);
        event.setPitch(event.getPitch() + oscillation * 0.95F);
        event.setYaw(event.getYaw() + oscillation * lateral * 0.55F);
        event.setRoll(event.getRoll() - oscillation * lateral * 1.25F);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        Minecraft client = Minecraft.m_91087_();
        // Leaves field-of-view values not based on the configured setting unchanged.
        if (!active(client) || !event.usedConfiguredFov()) {
            return;
        }
        float settings = client.f_91066_.m_231925_().m_231551_().floatValue();
        // Impact widens the view briefly, charging narrows it; the result is clamped to 25..150.
        float pulse = IMPULSE.value(world.m_46467_(), event.getPartialTick()) * strength;
        // Example: pulse 0.5 with a full charge zoom of 2.5 gives 0.85 - 2.5 = -1.65 before the
        // settings scale, narrowing the view.
        double zoom = (pulse * 1.7 - chargeZoom) * settings;
        event.setFOV(Mth.m_14008_(event.getFOV() + zoom, 25.0, 150.0));
    }

    @SubscribeEvent
    public static void screen(RenderGuiEvent.Pre event) {
        Minecraft client = Minecraft.m_91087_();
        if (!active(client) || client.f_91066_.f_92062_) {
            return;
        }
        float intensity = client.f_91066_.m_231924_().m_231551_().floatValue();
        if (intensity <= 0.0F) {
            return;
        }
        long time = world.m_46467_();
        float partial = event.getPartialTick();
        // The dash overlay fades over a scale of 10 ticks and the spatial one over 8, both
        // measured from their start tick.
        float dash = dashStart == Long.MIN_VALUE ? 0.0F
                : CombatFeedbackTiming.decay(time - dashStart + partial, 10.0);
        float spatial = spatialStart == Long.MIN_VALUE ? 0.0F
                : CombatFeedbackTiming.decay(time - spatialStart + partial, 8.0);
        float realm = RealmPressureClient.exposure() * intensity;
        CombatSceneEffects.draw(event.getGuiGraphics(),
                Math.max(dash * 0.8F, motion) * intensity, realm,
                spatial * intensity, time + partial);
        GuiGraphics scene = event.getGuiGraphics();
        int screenWidth = scene.m_280182_();
        int screenHeight = scene.m_280206_();
        // Dark edge vignette scaled by realm pressure.
        if (realm > 0.001F) {
            // The band is a quarter of the shorter screen side but never under 10 pixels; alpha
            // falls off quadratically from 95 × realm at the outer edge.
            int band = Math.max(10,
                    Math.min(screenWidth, screenHeight) / 4);
            for (int i = 0; i < band; i++) {
                float depth = 1.0F - i / (float)band;
                int alpha = (int)(95.0F * realm * depth * depth);
                // Rings whose alpha rounds to 0 draw nothing and are skipped.
                if (alpha == 0) {
                    continue;
                }
                int color = (alpha << 24) | 0x050810;
                // Each ring is drawn as top, bottom, left and right strips; the sides span from
                // i+1 to height-i-1 so the corners are not drawn twice.
                scene.m_280509_(i, i, screenWidth - i, i + 1, color);
                scene.m_280509_(i, screenHeight - i - 1, screenWidth - i, screenHeight - i, color);
                scene.m_280509_(i, i + 1, i + 1, screenHeight - i - 1, color);
                scene.m_280509_(screenWidth - i - 1, i + 1,
                        screenWidth - i, screenHeight - i - 1, color);
            }
        }
        // A warm full-screen flash is shown only for massive impulses; it decays with the impulse
        // age on a scale of 2 and reaches at most alpha 19.
        float shock = massive
                ? CombatFeedbackTiming.decay(IMPULSE.age(time, partial), 2.0) * strength * intensity
                : 0.0F;
        if (shock > 0.001F) {
            event.getGuiGraphics().m_280509_(0, 0,
                    screenWidth, screenHeight, ((int)(19.0F * shock) << 24) | 0xFFEFD6);
        }
    }
}
