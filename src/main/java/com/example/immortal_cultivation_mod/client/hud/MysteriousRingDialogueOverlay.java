/*
 * Shows dialogue text as a centred, framed panel that fades in and out, one message at a time.
 * enqueue adds messages to a bounded first-in-first-out queue. startNext makes the head of that
 * queue active only when nothing is active. Each render call first drops the active message once
 * its end time passes and promotes the next, then draws it. All state is static and shared through
 * the single INSTANCE, and it is wiped whenever f_91074_ is null or its id changes.
 */
package com.example.immortal_cultivation_mod.client.hud;

import com.example.immortal_cultivation_mod.forgecompat.DeltaTracker;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LayeredDraw;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class MysteriousRingDialogueOverlay implements LayeredDraw.Layer {
    public static final ResourceLocation HUD_ID = new ResourceLocation("immortal_cultivation_mod", "mysterious_ring_dialogue");
    public static final MysteriousRingDialogueOverlay INSTANCE = new MysteriousRingDialogueOverlay();

    /**
     * The cap is checked before each add, so the queue holds at most 24 pending messages.
     */
    private static final int MAX_QUEUED_MESSAGES = 24;
    private static final long FADE_IN_MILLIS = 260L;
    private static final long FADE_OUT_MILLIS = 520L;

    private static final ArrayDeque<DialogueMessage> QUEUE = new ArrayDeque<>();
    private static DialogueMessage activeMessage;
    private static long activeStartedAt;
    private static long activeEndsAt;
    private static UUID playerId;

    private MysteriousRingDialogueOverlay() {
    }

    public static void enqueue(Component message, boolean elder, int durationTicks) {
        if (message == null || message.getString().isBlank()) {
            return;
        }
        // GameApi.removeFirst is called while 24 or more are queued, so the newest message makes
        // room by dropping the oldest pending ones.
        while (QUEUE.size() >= MAX_QUEUED_MESSAGES) {
            GameApi.removeFirst(QUEUE);
        }
        // Durations are raised to at least 40 ticks, so a request for 10 ticks still shows for
        // 2000 ms.
        QUEUE.addLast(new DialogueMessage(message.m_6881_(), elder, Math.max(40, durationTicks)));
        // This starts the message at once only if nothing is active; otherwise it waits until
        // render expires the current one.
        startNext(Util.m_137550_());
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            clear();
            return;
        }
        UUID currentPlayerId = minecraft.f_91074_.m_20148_();
        // The first id seen is adopted; a different id later discards everything queued for the
        // previous one.
        if (playerId == null) {
            playerId = currentPlayerId;
        } else if (!playerId.equals(currentPlayerId)) {
            clear();
            playerId = currentPlayerId;
        }

        long now = Util.m_137550_();
        // Expiry runs before drawing, so the queue advances even when the draw is skipped below.
        if (activeMessage != null && now >= activeEndsAt) {
            activeMessage = null;
            startNext(now);
        }
        if (activeMessage == null || minecraft.f_91066_.f_92062_) {
            return;
        }

        int maxTextWidth = Math.max(120, Math.min(420, graphics.m_280182_() - 64));
        List<FormattedCharSequence> lines = minecraft.f_91062_.m_92923_(activeMessage.text(), maxTextWidth);
        if (lines.isEmpty()) {
            return;
        }

        int textWidth = 0;
        for (FormattedCharSequence line : lines) {
            textWidth = Math.max(textWidth, minecraft.f_91062_.m_92724_(line));
        }

        // Padding is 14 px per side; panelHeight gives 11 px per line plus 14, so two lines make a
        // 36 px panel.
        int panelWidth = Math.min(maxTextWidth + 28, textWidth + 28);
        int panelHeight = lines.size() * 11 + 14;
        int left = (graphics.m_280182_() - panelWidth) / 2;
        // The top edge never goes above y = 18, however many lines there are.
        int top = Math.max(18, graphics.m_280206_() - 68 - panelHeight);
        int right = left + panelWidth;
        int bottom = top + panelHeight;

        float alpha = messageAlpha(now);
        int alphaByte = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        // The fade alpha goes into the top byte, and the background peaks at 188 of 255 so it
        // stays partly see-through.
        int background = (Mth.m_14045_(Math.round(alpha * 188.0F), 0, 255) << 24) | 0x11100D;
        int border = (alphaByte << 24) | (activeMessage.elder() ? 0xB58A42 : 0x87939A);
        int lightBorder = (Mth.m_14045_(Math.round(alpha * 110.0F), 0, 255) << 24) | (activeMessage.elder() ? 0xE0C27D : 0xC5CDD1);
        graphics.m_280509_(left, top, right, bottom, background);
        graphics.m_280509_(left, top, right, top + 1, border);
        graphics.m_280509_(left, bottom - 1, right, bottom, border);
        graphics.m_280509_(left, top, left + 1, bottom, border);
        graphics.m_280509_(right - 1, top, right, bottom, border);
        // A fainter inner rule, inset 4 px, sits just under the top border.
        graphics.m_280509_(left + 4, top + 3, right - 4, top + 4, lightBorder);

        int textY = top + 8;
        int fallbackColor = (alphaByte << 24) | (activeMessage.elder() ? 0xF5D88A : 0xE0E5E7);
        for (FormattedCharSequence line : lines) {
            // Each wrapped line is centred on its own, using the same centring as the panel.
            int textX = (graphics.m_280182_() - minecraft.f_91062_.m_92724_(line)) / 2;
            graphics.m_280649_(minecraft.f_91062_, line, textX, textY, fallbackColor, true);
            textY += 11;
        }
    }

    /**
     * The fade-in ramp covers the first 260 ms and the fade-out ramp the last 520 ms; the smaller
     * value wins. At 130 ms, 0.5 smooths to 0.5.
     */
    private static float messageAlpha(long now) {
        long fadeInElapsed = now - activeStartedAt;
        long fadeOutRemaining = activeEndsAt - now;
        float fadeIn = smootherStep(Mth.m_14036_(fadeInElapsed / (float) FADE_IN_MILLIS, 0.0F, 1.0F));
        float fadeOut = smootherStep(Mth.m_14036_(fadeOutRemaining / (float) FADE_OUT_MILLIS, 0.0F, 1.0F));
        return Math.min(fadeIn, fadeOut);
    }

    /**
     * Computes 6t^5 - 15t^4 + 10t^3: 0 maps to 0 and 1 to 1, with a flat slope at both ends.
     */
    private static float smootherStep(float value) {
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    private static void startNext(long now) {
        if (activeMessage != null || QUEUE.isEmpty()) {
            return;
        }
        activeMessage = GameApi.removeFirst(QUEUE);
        activeStartedAt = now;
        // Ticks to milliseconds (50 ms per tick).
        activeEndsAt = now + activeMessage.durationTicks() * 50L;
    }

    private static void clear() {
        QUEUE.clear();
        activeMessage = null;
        activeStartedAt = 0L;
        activeEndsAt = 0L;
        // Resetting the id makes the next render adopt whatever id is current.
        playerId = null;
    }

    private record DialogueMessage(Component text, boolean elder, int durationTicks) {
    }
}
