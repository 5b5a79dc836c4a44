/*
 * Shows a wanted poster: a background texture, the target's face cut from an entity skin, the
 * screen title, a name/realm line and a reward line. Rendering fits the fixed 216-pixel-tall
 * poster into the window minus a margin, never enlarging it. It centres the poster by translating
 * and then scaling the pose, so every element below is placed in poster coordinates. Two key codes
 * close the screen, and no widgets are added.
 */
package com.example.immortal_cultivation_mod.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public class WantedOrderScreen extends Screen {
    private static final ResourceLocation POSTER_TEXTURE = new ResourceLocation("immortal_cultivation_mod",
            "textures/gui/wanted_order_screen.png");
    private static final int POSTER_TEXTURE_WIDTH = 1145;
    private static final int POSTER_TEXTURE_HEIGHT = 1374;
    private static final int POSTER_HEIGHT = 216;
    /**
     * Width keeps the texture's aspect ratio. 1145/1374 is exactly 5/6, so 216 × 5/6 gives a
     * poster 180 wide.
     */
    private static final int POSTER_WIDTH = Math.max(1, Math.round(POSTER_HEIGHT * ((float) POSTER_TEXTURE_WIDTH
            / (float) POSTER_TEXTURE_HEIGHT)));
    private static final int VIEWPORT_MARGIN = 8;

    private static final int MAX_TEXT_LINES = 2;
    private static final Component ELLIPSIS = Component.m_237113_("…");

    private final ResourceLocation skin;
    private final String wantedName;
    private final String realm;
    private final Component reward;
    private final int rewardCount;

    public WantedOrderScreen(String skinId, String wantedName, String realm, String rewardKey, int rewardCount) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.wanted_order"));
        // The skin id becomes a texture path. The portrait code reads it as a 64x64 skin layout.
        this.skin = new ResourceLocation("immortal_cultivation_mod", "textures/entity/" + skinId + ".png");
        this.wantedName = wantedName;
        this.realm = realm;
        this.reward = Component.m_237115_(rewardKey);
        this.rewardCount = rewardCount;
    }

    @Override
    protected void m_7856_() {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Scale is the smaller of the width and height ratios, capped at 1. Example: a 200x150
        // window gives (200-16)/180 ≈ 1.02 and (150-16)/216 ≈ 0.62, so the poster draws at 0.62.
        // Max(1, …) keeps the numerators positive on tiny windows.
        float scale = Math.min(1.0F, Math.min((float) Math.max(1, this.f_96543_ - VIEWPORT_MARGIN * 2) / POSTER_WIDTH,
                (float) Math.max(1, this.f_96544_ - VIEWPORT_MARGIN * 2) / POSTER_HEIGHT));
        float left = (this.f_96543_ - POSTER_WIDTH * scale) / 2.0F;
        float top = (this.f_96544_ - POSTER_HEIGHT * scale) / 2.0F;

        // Translucent black fill over the whole window, drawn before the pose changes so it covers
        // the screen rather than only the poster.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x66000000);
        // The push is matched by the pop in the outer finally, so the pose stack stays balanced
        // even if a draw throws.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        try {
            graphics.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            try {
                graphics.m_280411_(POSTER_TEXTURE, 0, 0, POSTER_WIDTH, POSTER_HEIGHT, 0.0F, 0.0F,
                        POSTER_TEXTURE_WIDTH, POSTER_TEXTURE_HEIGHT, POSTER_TEXTURE_WIDTH, POSTER_TEXTURE_HEIGHT);

                int portraitSize = 86;
                int portraitX = (POSTER_WIDTH - portraitSize) / 2;
                int portraitY = 43;
                // Each pass scales an 8x8 region of the 64x64 skin up to 86 pixels. The second
                // pass samples (40, 8) and draws over the first with blending on, so its
                // transparent pixels show the face beneath.
                graphics.m_280411_(this.skin, portraitX, portraitY, portraitSize, portraitSize, 8.0F, 8.0F, 8, 8, 64, 64);
                graphics.m_280411_(this.skin, portraitX, portraitY, portraitSize, portraitSize, 40.0F, 8.0F, 8, 8, 64, 64);
            } finally {
                // Blending is switched off in a finally so it does not leak into later rendering.
                RenderSystem.disableBlend();
            }

            graphics.m_280653_(this.f_96547_, this.f_96539_, POSTER_WIDTH / 2, 18, 0xFF2C1710);
            // Leaves 12 pixels of padding on each side: 180 - 24 = 156 pixels for text.
            int textWidth = Math.max(1, POSTER_WIDTH - 24);
            // Name and realm share one slash-joined line block starting at y 143. The reward block
            // starts at y 181, so two 9-pixel lines (143–161) cannot reach it.
            drawWrappedCentered(graphics, Component.m_237113_(this.wantedName + "/" + this.realm), 143,
                    textWidth, 0xFF2C1710);
            drawWrappedCentered(graphics, Component.m_237110_("screen.immortal_cultivation_mod.wanted_reward",
                    this.reward, this.rewardCount), 181, textWidth, 0xFF7A1717);
        } finally {
            graphics.m_280168_().m_85849_();
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawWrappedCentered(GuiGraphics graphics, Component text, int top, int maxWidth, int color) {
        List<FormattedText> lines = this.f_96547_.m_92865_().m_92414_(text, maxWidth, Style.f_131099_);
        int lineCount = Math.min(MAX_TEXT_LINES, lines.size());
        for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
            FormattedText line = lines.get(lineIndex);
            // When the text wraps to more lines than allowed, only the last shown line is cut to
            // leave room for the ellipsis, which is then appended. Example: text that wraps to 4
            // lines shows 2, and the second ends in "…".
            if (lines.size() > MAX_TEXT_LINES && lineIndex == MAX_TEXT_LINES - 1) {
                line = FormattedText.m_130773_(
                        this.f_96547_.m_92854_(line, Math.max(1, maxWidth - this.f_96547_.m_92852_(ELLIPSIS))),
                        ELLIPSIS);
            }
            // Lines are centred on the poster midline and spaced 9 pixels apart.
            graphics.m_280364_(this.f_96547_, Language.m_128107_().m_5536_(line), POSTER_WIDTH / 2, top + lineIndex * 9,
                    color);
        }
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 || keyCode == 69) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
