/*
 * Overlays a fading dark veil and a soft edge vignette on one of the mod's screens just after it
 * opens. onOpening records which screen should fade and picks strong or light settings.
 * onRenderPost then starts the clock on that screen's first frame and paints both layers with
 * shrinking alpha. It clears the shared static state once the duration has passed.
 * SpellWheelScreen and screens outside the mod's packages get no fade.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.screen.SpellWheelScreen;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

public final class ClientScreenFade {
    private static final long OPENING_FADE_DURATION_MS = 700L;
    private static final long INTERNAL_FADE_DURATION_MS = 280L;
    /**
     * Only the colour bits; the alpha byte is shifted in above them when drawing.
     */
    private static final int VEIL_RGB = 0xC0F14;
    private static final int OPENING_VEIL_ALPHA = 220;
    private static final int INTERNAL_VEIL_ALPHA = 76;
    private static final int OPENING_EDGE_ALPHA = 76;
    private static final int INTERNAL_EDGE_ALPHA = 28;

    private static Screen fadingScreen;
    /**
     * Negative means the clock has not started, so time before the first draw does not shorten the
     * fade.
     */
    private static long fadeStartedAt = -1L;
    private static long fadeDurationMs = OPENING_FADE_DURATION_MS;
    private static int veilAlpha = OPENING_VEIL_ALPHA;
    private static int edgeAlpha = OPENING_EDGE_ALPHA;

    private ClientScreenFade() {
    }

    public static void onOpening(ScreenEvent.Opening event) {
        Screen newScreen = event.getNewScreen();
        if (newScreen instanceof SpellWheelScreen) {
            reset();
            return;
        }

        if (isCultivationScreen(newScreen)) {
            // Switching between the mod's own screens uses a shorter, lighter fade.
            boolean internalTransition = isCultivationScreen(event.getCurrentScreen());
            fadingScreen = newScreen;
            fadeStartedAt = -1L;
            fadeDurationMs = internalTransition ? INTERNAL_FADE_DURATION_MS : OPENING_FADE_DURATION_MS;
            veilAlpha = internalTransition ? INTERNAL_VEIL_ALPHA : OPENING_VEIL_ALPHA;
            edgeAlpha = internalTransition ? INTERNAL_EDGE_ALPHA : OPENING_EDGE_ALPHA;
        } else {
            reset();
        }
    }

    public static void onRenderPost(ScreenEvent.Render.Post event) {
        // After reset sets fadingScreen to null, this check stops all further drawing.
        if (event.getScreen() != fadingScreen) {
            return;
        }

        long now = Util.m_137550_();
        if (fadeStartedAt < 0L) {
            fadeStartedAt = now;
        }

        long elapsed = now - fadeStartedAt;
        if (elapsed >= fadeDurationMs) {
            reset();
            return;
        }

        // Example: halfway through, sin(0.25π) is about 0.707, so the envelope is 0.293 and an
        // opening veil gets alpha round(220 × 0.293) = 64.
        float animationProgress = Math.max(0F, Math.min(1F, (float) elapsed / (float) fadeDurationMs));
        float easeOut = (float) Math.sin(animationProgress * Math.PI * 0.5D);
        float alphaEnvelope = 1F - easeOut;
        int alpha = Math.round(veilAlpha * alphaEnvelope);
        event.getGuiGraphics().m_280509_(0, 0, event.getScreen().f_96543_, event.getScreen().f_96544_, (alpha << 24) | VEIL_RGB);
        drawSoftVignette(event, alphaEnvelope);
    }

    private static void drawSoftVignette(ScreenEvent.Render.Post event, float alphaEnvelope) {
        int width = event.getScreen().f_96543_;
        int height = event.getScreen().f_96544_;
        // One layer per 30 pixels of the shorter side, clamped to 8–28, so a 480-pixel-high window
        // gets 16 frames.
        int layers = Math.max(8, Math.min(28, Math.min(width, height) / 30));

        // Each layer is a one-pixel frame, darker toward the screen edge.
        for (int i = 0; i < layers; i++) {
            // Squared falloff dims inner frames quickly. With 16 layers and edge alpha 76, frame 8
            // gets 76 × 0.25 = 19.
            float falloff = 1F - (float) i / layers;
            int alpha = Math.round(edgeAlpha * alphaEnvelope * falloff * falloff);
            if (alpha <= 0) {
                continue;
            }

            int color = (alpha << 24) | 0x05070A;
            int x1 = width - i;
            int y1 = height - i;
            // Top and bottom strips span the full width, and the side strips fill only between
            // them, so corners are not painted twice.
            event.getGuiGraphics().m_280509_(i, i, x1, i + 1, color);
            event.getGuiGraphics().m_280509_(i, y1 - 1, x1, y1, color);
            event.getGuiGraphics().m_280509_(i, i + 1, i + 1, y1 - 1, color);
            event.getGuiGraphics().m_280509_(x1 - 1, i + 1, x1, y1 - 1, color);
        }
    }

    private static void reset() {
        fadingScreen = null;
        fadeStartedAt = -1L;
        fadeDurationMs = OPENING_FADE_DURATION_MS;
        veilAlpha = OPENING_VEIL_ALPHA;
        edgeAlpha = OPENING_EDGE_ALPHA;
    }

    /**
     * Screens are matched by package prefix of their runtime class name.
     */
    private static boolean isCultivationScreen(Screen screen) {
        if (screen == null) {
            return false;
        }

        String className = screen.getClass().getName();
        return className.startsWith("com.example.immortal_cultivation_mod.screen.")
                || className.startsWith("com.example.immortal_cultivation_mod.magicritual.ui.");
    }
}
