/*
 * Provides the shared frame for NPC interaction screens: a panel pinned near the right edge, whose
 * header shows the NPC's initial, name, realm, personality and identity along with health, qi and
 * thoughts bars, plus an optional status box near the bottom. Subclasses add buttons through
 * buildContent, draw through renderContent and renderForeground, and use sendAction to send
 * actions tagged with the NPC's entity id to the server. While the screen is open it sends
 * HEARTBEAT every 40 ticks, and once the NPC entity is gone from the client level it sends END and
 * closes. New data replaces the held data, restarts the status timer and rebuilds the widgets.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.client.NpcClientData;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

abstract class AbstractNpcScreen extends Screen implements NpcDataScreen {
    protected static final int PANEL_WIDTH = 240;
    protected static final int PANEL_HEIGHT = 350;
    protected static final int HEADER_HEIGHT = 82;
    protected static final int COLOR_INK = 0xFF2C312D;
    protected static final int COLOR_MUTED = 0xFF69706A;
    protected static final int COLOR_GOLD = 0xFFC6A867;
    protected static final int COLOR_GREEN = 0xFF315B50;

    /**
     * Replaced wholesale by updateNpcData; every draw reads the current value.
     */
    protected NpcClientData data;
    /**
     * Counts client ticks up to 40 between HEARTBEAT actions.
     */
    private int heartbeatTicks;
    /**
     * Remaining ticks the status box stays visible: 80 whenever data with a non-blank status key
     * arrives, otherwise 0.
     */
    private int statusTicks;

    protected AbstractNpcScreen(NpcClientData data, Component title) {
        super(title);
        this.data = data;
        this.statusTicks = hasStatus(data) ? 80 : 0;
    }

    /**
     * Final so every screen builds in the same order: subclass widgets first, then the close
     * button in the header's top-right corner, which sends END like any other close.
     */
    @Override
    protected final void m_7856_() {
        m_169413_();
        buildContent();
        m_142416_(new NpcButton(panelX() + panelWidth() - 25, panelY() + 8, 17, 17,
                Component.m_237113_("X"), this::closeInteraction, true));
    }

    protected abstract void buildContent();

    protected abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Hook that lets a subclass hide particular status keys; by default every non-blank key is
     * shown.
     */
    protected boolean shouldRenderStatus(String statusKey) {
        return true;
    }

    protected final NpcButton addNpcButton(int x, int y, int width, int height,
                                           Component label, Runnable action) {
        NpcButton button = new NpcButton(x, y, width, height, label, action, false);
        m_142416_(button);
        return button;
    }

    /**
     * Actions without an index send -1.
     */
    protected final void sendAction(String action) {
        sendAction(action, -1);
    }

    protected final void sendAction(String action, int index) {
        PacketDistributor.sendToServer(
                new ModPayloads.ServerboundNpcActionPayload(data.entityId(), action, index));
    }

    /**
     * Sends END before closing the screen so the server learns that the interaction ended; the
     * screen itself is closed only when a client instance is present.
     */
    protected final void closeInteraction() {
        sendAction("END");
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    /**
     * Never wider than 240, and kept at least 208 even on very narrow windows: a 200-wide window
     * gives max(208, 184) = 208, and a 1000-wide one gives 240.
     */
    protected final int panelWidth() {
        return Math.min(PANEL_WIDTH, Math.max(208, f_96543_ - 16));
    }

    protected final int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(280, f_96544_ - 16));
    }

    /**
     * Right-aligned with an 8-pixel margin: a 300-wide window gives panelWidth 240 and x = 300 -
     * 240 - 8 = 52. panelY centers the panel vertically.
     */
    protected final int panelX() {
        return f_96543_ - panelWidth() - 8;
    }

    protected final int panelY() {
        return (f_96544_ - panelHeight()) / 2;
    }

    protected final int contentX() {
        return panelX() + 16;
    }

    protected final int contentWidth() {
        return panelWidth() - 32;
    }

    /**
     * Content starts 13 pixels below the header and stops 36 pixels above the panel bottom.
     */
    protected final int contentY() {
        return panelY() + HEADER_HEIGHT + 13;
    }

    protected final int contentBottom() {
        return panelY() + panelHeight() - 36;
    }

    /**
     * Draw order sets the layering: panel, subclass content, the widgets drawn by the base screen,
     * foreground, and the status box last so it covers everything beneath it.
     */
    @Override
    public final void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderPanel(graphics);
        renderContent(graphics, mouseX, mouseY, partialTick);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderForeground(graphics, mouseX, mouseY, partialTick);
        renderStatus(graphics);
    }

    private void renderPanel(GuiGraphics graphics) {
        int px = panelX();
        int py = panelY();
        int width = panelWidth();
        int height = panelHeight();
        // A translucent shadow 3 pixels wider on each side and shifted down sits behind the
        // textured panel.
        graphics.m_280509_(px - 3, py + 3, px + width + 3, py + height + 4, 0x66000000);
        CultivationGuiTextures.drawNpc(graphics, px, py, width, height);
        graphics.m_280509_(px + 10, py + 10, px + width - 10, py + HEADER_HEIGHT,
                0xDDF0EBD9);
        graphics.m_280637_(px + 10, py + 10, width - 20, HEADER_HEIGHT - 10,
                0xFF9A8E75);

        int portraitX = px + 16;
        int portraitY = py + 18;
        graphics.m_280509_(portraitX, portraitY, portraitX + 40, portraitY + 40, 0xFFDFD4B7);
        graphics.m_280637_(portraitX, portraitY, 40, 40, COLOR_GOLD);
        // The portrait shows the first character of the name, or ? for a blank name.
        String initial = data.name().isBlank() ? "?" : data.name().substring(0, 1);
        drawCenteredNoShadow(graphics, Component.m_237113_(initial),
                portraitX + 20, portraitY + 16, COLOR_GREEN);

        int textX = px + 62;
        int textWidth = width - 77;
        drawFittedNoShadow(graphics, Component.m_237113_(data.name()), textX, py + 16,
                textWidth, COLOR_INK);
        Component identity = Component.m_237115_(
                "screen.immortal_cultivation_mod.npc.identity." + data.identity());
        Component personality = Component.m_237115_(
                "screen.immortal_cultivation_mod.npc.personality." + data.personality());
        drawFittedNoShadow(graphics, CultivationLevels.displayName(data.realm())
                        .m_6881_().m_130946_("  ").m_7220_(personality), textX,
                py + 29, textWidth, COLOR_GREEN);
        drawFittedNoShadow(graphics, identity, textX, py + 42, textWidth, COLOR_MUTED);
        // Each ratio falls back to 0 when its maximum is zero or less, which avoids dividing by
        // zero. The float cast keeps the qi and thoughts ratios fractional.
        drawBar(graphics, textX, py + 55, textWidth, 7,
                data.maxHealth() <= 0.0F ? 0.0F : data.health() / data.maxHealth(), 0xFF9F3F3F);
        drawBar(graphics, textX, py + 64, textWidth, 5,
                data.maxQi() <= 0 ? 0.0F : (float) data.qi() / data.maxQi(), 0xFF3F83A4);
        drawBar(graphics, textX, py + 71, textWidth, 5,
                data.maxThoughts() <= 0 ? 0.0F : (float) data.thoughts() / data.maxThoughts(), 0xFF76558F);
    }

    /**
     * The fill is inset one pixel and its ratio clamped to 0..1: width 100 and ratio 0.5 give
     * round(98 * 0.5) = 49 filled pixels, and any ratio above 1 fills all 98.
     */
    private void drawBar(GuiGraphics graphics, int x, int y, int width, int height,
                         float ratio, int color) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF17231F);
        graphics.m_280509_(x + 1, y + 1,
                x + 1 + Math.round((width - 2) * Math.max(0.0F, Math.min(1.0F, ratio))),
                y + height - 1, color);
        graphics.m_280637_(x, y, width, height, 0xFF927F58);
    }

    /**
     * Shown only while the timer runs and the key is non-blank and allowed by the subclass. The
     * box grows with the wrapped text at 10 pixels per line plus 10, with a minimum of 20, so two
     * lines give 30. It sits 9 pixels above the panel bottom, with each line centered.
     */
    private void renderStatus(GuiGraphics graphics) {
        if (statusTicks <= 0 || data.statusKey() == null || data.statusKey().isBlank()
                || !shouldRenderStatus(data.statusKey())) {
            return;
        }
        int x = contentX();
        int width = contentWidth();
        Component message = Component.m_237115_(
                "screen.immortal_cultivation_mod." + data.statusKey());
        List<FormattedCharSequence> lines = f_96547_.m_92923_(message, width - 10);
        int boxHeight = Math.max(20, lines.size() * 10 + 10);
        int y = panelY() + panelHeight() - 9 - boxHeight;
        graphics.m_280509_(x, y, x + width, y + boxHeight, 0xFFE1D8BD);
        graphics.m_280637_(x, y, width, boxHeight, 0xFFB5A681);
        int lineY = y + 5;
        for (FormattedCharSequence line : lines) {
            graphics.m_280649_(f_96547_, line,
                    x + (width - f_96547_.m_92724_(line)) / 2, lineY, COLOR_INK, false);
            lineY += 10;
        }
    }

    /**
     * Draws a thin rule across the content width, then a strip 18 pixels wider than the title,
     * centered, that hides the rule behind the text.
     */
    protected final void drawSectionTitle(GuiGraphics graphics, Component title, int y) {
        int x = contentX();
        int width = contentWidth();
        graphics.m_280509_(x, y + 4, x + width, y + 5, 0xFFCEC3A7);
        int textWidth = f_96547_.m_92852_(title) + 18;
        graphics.m_280509_(x + (width - textWidth) / 2, y,
                x + (width + textWidth) / 2, y + 11, 0xFFF0EBD9);
        drawCenteredNoShadow(graphics, title, x + width / 2, y + 1, COLOR_GREEN);
    }

    protected final void drawCenteredNoShadow(GuiGraphics graphics, Component text,
                                              int centerX, int y, int color) {
        graphics.m_280614_(f_96547_, text, centerX - f_96547_.m_92852_(text) / 2, y, color, false);
    }

    /**
     * Text that fits is drawn as is. Wider text is scaled down to fit, but never below 0.62, so it
     * can still overflow: maxWidth 100 and a 200-wide text give max(0.62, 0.5) = 0.62, about 124
     * pixels. Dividing x and y by the scale makes the scaled text start at the given position, and
     * the pose push and pop keep the scale from affecting later drawing.
     */
    protected final void drawFittedNoShadow(GuiGraphics graphics, Component text, int x,
                                            int y, int maxWidth, int color) {
        int textWidth = f_96547_.m_92852_(text);
        if (textWidth <= maxWidth) {
            graphics.m_280614_(f_96547_, text, x, y, color, false);
            return;
        }
        float scale = Math.max(0.62F, (float) maxWidth / textWidth);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(f_96547_, text, Math.round(x / scale), Math.round(y / scale),
                color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Lines advance 11 pixels, and drawing stops after maxLines lines. The count is checked after
     * each line is drawn, so one line is drawn even when maxLines is zero.
     */
    protected final void drawWrapped(GuiGraphics graphics, Component text, int x, int y,
                                     int width, int color, int maxLines) {
        int lineY = y;
        int lines = 0;
        for (FormattedCharSequence line : f_96547_.m_92923_(text, width)) {
            graphics.m_280649_(f_96547_, line, x, lineY, color, false);
            lineY += 11;
            if (++lines >= maxLines) {
                break;
            }
        }
    }

    /**
     * On each client tick it counts down the status timer, sends HEARTBEAT every 40 ticks, and
     * closes the interaction when the NPC entity id no longer resolves in the client level.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (statusTicks > 0) {
            statusTicks--;
        }
        heartbeatTicks++;
        if (heartbeatTicks >= 40) {
            heartbeatTicks = 0;
            sendAction("HEARTBEAT");
        }
        if (f_96541_ != null && f_96541_.f_91073_ != null
                && f_96541_.f_91073_.m_6815_(data.entityId()) == null) {
            closeInteraction();
        }
    }

    @Override
    public int npcEntityId() {
        return data.entityId();
    }

    /**
     * A fresh status restarts the 80-tick timer. The screen is then re-initialised at its current
     * size so buildContent rebuilds the widgets from the new data.
     */
    @Override
    public void updateNpcData(NpcClientData updated) {
        this.data = updated;
        this.statusTicks = hasStatus(updated) ? 80 : 0;
        if (f_96541_ != null) {
            m_6575_(f_96541_, f_96543_, f_96544_);
        }
    }

    /**
     * Null and blank keys both count as no status.
     */
    private static boolean hasStatus(NpcClientData data) {
        return data.statusKey() != null && !data.statusKey().isBlank();
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Button that runs its action when pressed and draws itself with the mod's button texture; its
     * narration is the default message narration.
     */
    protected static final class NpcButton extends AbstractButton {
        private final Runnable action;
        private final boolean closeButton;

        private NpcButton(int x, int y, int width, int height, Component message,
                          Runnable action, boolean closeButton) {
            super(x, y, width, height, message);
            this.action = action;
            this.closeButton = closeButton;
        }

        @Override
        public void m_5691_() {
            action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY,
                                float partialTick) {
            CultivationGuiTextures.drawButton(graphics, m_252754_(), m_252907_(),
                    f_93618_, f_93619_, f_93623_, m_198029_());
            CultivationGuiTextures.drawButtonText(graphics, m_6035_(), m_252754_(),
                    m_252907_(), f_93618_, f_93619_, f_93623_);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
