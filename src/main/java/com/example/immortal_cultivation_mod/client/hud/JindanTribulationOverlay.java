/*
 * Draws full-screen tint effects for a tribulation sequence from static state. handleEvent sets
 * that state, tick advances its timers and render reads it. EVENT_START opens a timed session that
 * darkens the screen. EVENT_CALM begins lifting the dark and growing a pale glow, and EVENT_END,
 * or a null minecraft.f_91074_ during tick, clears everything. Strike, final and purple flashes
 * share one decaying flash slot, while the gold pulse has its own; a pulse and a flash can show
 * together, but a new flash replaces the current one. Timers only advance and sessions only end on
 * their own while tick keeps being called.
 */
package com.example.immortal_cultivation_mod.client.hud;

import com.example.immortal_cultivation_mod.forgecompat.DeltaTracker;
import com.example.immortal_cultivation_mod.forgecompat.LayeredDraw;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class JindanTribulationOverlay implements LayeredDraw.Layer {
    public static final ResourceLocation HUD_ID = new ResourceLocation(
        "immortal_cultivation_mod", "jindan_tribulation");
    public static final JindanTribulationOverlay INSTANCE = new JindanTribulationOverlay();

    /**
     * Event codes accepted by handleEvent; any other value is ignored by the default branch.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STRIKE_FLASH = 1;
    public static final int EVENT_FINAL_FLASH = 2;
    public static final int EVENT_GOLD_PULSE = 3;
    public static final int EVENT_CALM = 4;
    public static final int EVENT_END = 5;
    public static final int EVENT_PURPLE_FLASH = 6;

    private static boolean active;
    private static int elapsedTicks;
    private static int totalTicks;
    /**
     * A calmTicks of -1 means calm has not begun. From 0 it counts up once per tick while a
     * session is active.
     */
    private static int calmTicks = -1;
    private static int flashTicks;
    private static int flashDuration;
    private static float flashStrength;
    private static int flashColor;
    private static int goldPulseTicks;
    private static int goldPulseDuration;
    private static float goldPulseStrength;

    private JindanTribulationOverlay() {}

    /**
     * Durations for START, pulses and flashes are raised to at least 1, so a zero or negative
     * value still gives a one-tick effect. Intensity is clamped to [0,1]. START, CALM and END
     * ignore intensity, and CALM and END also ignore the duration.
     */
    public static void handleEvent(int type, int durationTicks, float intensity) {
        switch (type) {
            case EVENT_START -> {
                active = true;
                elapsedTicks = 0;
                totalTicks = Math.max(1, durationTicks);
                // A new START also cancels any pending calm, flash and pulse left from an earlier
                // sequence.
                calmTicks = -1;
                flashTicks = 0;
                goldPulseTicks = 0;
            }
            case EVENT_STRIKE_FLASH -> startFlash(durationTicks, intensity, 0xFFEAF6FF);
            case EVENT_FINAL_FLASH -> startFlash(durationTicks, intensity, 0xFFFFFFFF);
            case EVENT_GOLD_PULSE -> {
                goldPulseDuration = Math.max(1, durationTicks);
                goldPulseTicks = goldPulseDuration;
                goldPulseStrength = Mth.m_14036_(intensity, 0.0f, 1.0f);
            }
            case EVENT_CALM -> calmTicks = 0;
            case EVENT_PURPLE_FLASH -> startFlash(durationTicks, intensity, 0xFFD8A0FF);
            case EVENT_END -> clear();
            default -> {
            }
        }
    }

    private static void startFlash(int durationTicks, float intensity, int color) {
        flashDuration = Math.max(1, durationTicks);
        flashTicks = flashDuration;
        flashStrength = Mth.m_14036_(intensity, 0.0f, 1.0f);
        flashColor = color;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            clear();
            return;
        }
        if (active) {
            elapsedTicks++;
            if (calmTicks >= 0) {
                calmTicks++;
            }
            // A session runs 40 ticks past its stated length before clearing itself. With
            // totalTicks 200, it clears on the tick where elapsedTicks reaches 241.
            if (elapsedTicks > totalTicks + 40) {
                clear();
            }
        }
        // Flash and pulse timers count down even with no active session, so a lone flash event
        // still fades out.
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (goldPulseTicks > 0) {
            goldPulseTicks--;
        }
    }

    /**
     * Strengths and flashColor are left unchanged here. render reads them only while their timer
     * is above zero, and every timer is zeroed.
     */
    public static void clear() {
        active = false;
        elapsedTicks = 0;
        totalTicks = 0;
        calmTicks = -1;
        flashTicks = 0;
        flashDuration = 0;
        goldPulseTicks = 0;
        goldPulseDuration = 0;
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!active && flashTicks <= 0 && goldPulseTicks <= 0) {
            return;
        }
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        if (active) {
            // Darkness ramps up to 0.68 over the first 80 ticks. Once calm starts, it drops back
            // to zero over 90 ticks. At elapsedTicks 40 with no calm it is 0.34, an alpha byte of
            // 87.
            float build = Mth.m_14036_(elapsedTicks / 80.0f, 0.0f, 1.0f);
            float calm = calmTicks < 0 ? 1.0f : 1.0f - Mth.m_14036_(calmTicks / 90.0f, 0.0f, 1.0f);
            float darkness = 0.68f * build * calm;
            fillScreen(graphics, width, height, withAlpha(0xFF05070B, darkness));
            if (calmTicks >= 0) {
                // The glow widens over 75 ticks, from a 20-pixel radius to 20 plus 55% of the
                // larger screen side. It is centred horizontally, a fifth of the way down the
                // screen, and never above y 18.
                float reveal = Mth.m_14036_(calmTicks / 75.0f, 0.0f, 1.0f);
                int sunX = width / 2;
                int sunY = Math.max(18, height / 5);
                int radius = Math.round(20.0f + Math.max(width, height) * 0.55f * reveal);
                drawSunBreak(graphics, sunX, sunY, radius, reveal);
            }
        }

        if (goldPulseTicks > 0) {
            // The pulse and then the flash are filled after the darkness and glow, so they tint
            // over them. Here progress falls from 1 to 0, so the sine rises, peaks halfway, then
            // falls. Alpha therefore swings between 0.14 and 0.54 times the strength.
            float progress = (float) goldPulseTicks / Math.max(1, goldPulseDuration);
            float pulse = (float) Math.sin((1.0f - progress) * Math.PI);
            float alpha = goldPulseStrength * (0.14f + pulse * 0.40f);
            fillScreen(graphics, width, height, withAlpha(0xFFFFC84B, alpha));
        }

        if (flashTicks > 0) {
            // Squaring progress makes the flash drop quickly and then tail off. Halfway through it
            // is at a quarter of its strength.
            float progress = (float) flashTicks / Math.max(1, flashDuration);
            float alpha = flashStrength * progress * progress;
            fillScreen(graphics, width, height, withAlpha(flashColor, alpha));
        }
    }

    // Stacked elliptical bands around the sun, drawn from the outermost inward so the centre glows brightest.
    private static void drawSunBreak(GuiGraphics graphics, int centerX, int centerY, int maxRadius,
                                     float reveal) {
        if (maxRadius <= 0 || reveal <= 0.0f) {
            return;
        }
        // Each pass fills a rectangle centred on the sun, 2r+1 wide and 2*round(0.58r)+1 tall, as
        // t falls from 1 to 1/12. Smaller bands land on top of larger ones. Per-band alpha rises
        // from 0.015*reveal for the largest band to about 0.143*reveal for the smallest.
        int steps = 12;
        for (int step = steps; step >= 1; step--) {
            float t = step / (float) steps;
            int radius = Math.max(1, Math.round(maxRadius * t));
            float alpha = reveal * (1.0f - t) * 0.14f + reveal * 0.015f;
            int color = withAlpha(0xFFFFE7A0, alpha);
            int verticalRadius = Math.max(1, Math.round(radius * 0.58f));
            graphics.m_280509_(centerX - radius, centerY - verticalRadius, centerX + radius + 1,
                centerY + verticalRadius + 1, color);
        }
    }

    private static void fillScreen(GuiGraphics graphics, int width, int height, int color) {
        graphics.m_280509_(0, 0, width, height, color);
    }

    private static int withAlpha(int rgb, float alpha) {
        // Alpha is clamped to 0..255 before the shift, so it cannot spill into the colour bits.
        // The input's own top byte is replaced. An alpha of 0.5 gives 128.
        int value = Mth.m_14045_(Math.round(alpha * 255.0f), 0, 255);
        return (value << 24) | (rgb & 0x00FFFFFF);
    }
}
