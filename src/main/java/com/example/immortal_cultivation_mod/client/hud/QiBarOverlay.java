package com.example.immortal_cultivation_mod.client.hud;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.forgecompat.DeltaTracker;
import com.example.immortal_cultivation_mod.forgecompat.LayeredDraw;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The qi bar, drawn right of centre just above the food bar, filled by the synced cultivation
 * data's qi against the realm's maximum plus bonus.
 */
public final class QiBarOverlay implements LayeredDraw.Layer {
    /**
     * Identifies this layer wherever the overlay is registered.
     */
    public static final ResourceLocation HUD_ID = new ResourceLocation("immortal_cultivation_mod", "qi_bar");
    public static final QiBarOverlay INSTANCE = new QiBarOverlay();

    private static final int BAR_WIDTH = 81;
    private static final int BAR_HEIGHT = 5;
    /** The food bar's top sits 39 pixels above the bottom; the qi bar goes one row higher. */
    private static final int OFFSET_FROM_BOTTOM = 49;

    private QiBarOverlay() {
    }

    /** Maximum qi of the data's realm plus its bonus, never below zero. */
    public static long maxQi(ModAttachments.CultivationData data) {
        // The cast to long comes before the bonus is added, so a large maximum plus bonus cannot
        // overflow int. A bonus more negative than the realm maximum clamps to zero, e.g. 100 +
        // -150 gives 0.
        return Math.max(0L, (long) CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
    }

    /** Filled part of the bar in pixels, 0..BAR_WIDTH. */
    public static int filledWidth(int qi, long maxQi) {
        // Also keeps the division below from dividing by zero.
        if (maxQi <= 0L) {
            return 0;
        }
        // The product is taken in long because qi * 81 can pass the int range. For example, qi 50
        // of max 200 gives 50 * 81 / 200 = 20 pixels, rounded down. Negative qi gives 0, and qi
        // above max gives 81.
        return (int) Math.min(BAR_WIDTH, Math.max(0L, (long) qi * BAR_WIDTH / maxQi));
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Survival bars are hidden in creative and spectator, and with the HUD turned off.
        if (player == null || minecraft.f_91066_.f_92062_ || player.m_7500_() || player.m_5833_()) {
            return;
        }
        ModAttachments.CultivationData data = ClientData.cultivationData;
        long max = maxQi(data);
        // With no maximum there is no bar and no "qi/0" text.
        if (max <= 0L) {
            return;
        }
        // The right edge is centre + 91, so the 81-pixel bar spans centre + 10 to centre + 91.
        int right = graphics.m_280182_() / 2 + 91;
        int left = right - BAR_WIDTH;
        int top = graphics.m_280206_() - OFFSET_FROM_BOTTOM;
        int filled = filledWidth(data.qi(), max);
        // The border is one pixel larger on every side and is drawn first, so the track covers all
        // but its rim.
        graphics.m_280509_(left - 1, top - 1, right + 1, top + BAR_HEIGHT + 1, 0xFF101820);
        graphics.m_280509_(left, top, right, top + BAR_HEIGHT, 0xFF26343F);
        if (filled > 0) {
            // Filled from the right edge, the way the food bar empties toward the centre.
            graphics.m_280024_(right - filled, top, right, top + BAR_HEIGHT, 0xFF7FE8FF, 0xFF2F8FD8);
        }
        // The text ends at the bar's right edge, 9 pixels above the bar.
        String text = data.qi() + "/" + max;
        int textX = right - minecraft.f_91062_.m_92895_(text);
        graphics.m_280056_(minecraft.f_91062_, text, textX, top - 9, 0xFF9CEBFF, true);
    }
}
