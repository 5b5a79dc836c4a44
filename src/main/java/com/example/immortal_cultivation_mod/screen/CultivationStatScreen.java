/*
 * Draws a fixed 300×230 window centred on the screen. Every frame it reads
 * ClientData.cultivationData and recomputes CultivationBreakthrough.Requirements from that data,
 * so the screen keeps no copy of its own. m_7856_ creates both buttons and then calls m_86600_,
 * which sets the breakthrough button's state before the first frame. m_86600_ keeps that state
 * tied to whether CultivationLevels reports a next stage for the client's level. The breakthrough
 * button only sends a ServerboundAttemptBreakthroughPayload; any change that follows shows up here
 * once ClientData changes.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.event.CultivationBreakthrough;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.BreakthroughPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The stat menu (key K): realm, qi, progress and the breakthrough requirements as the Dao guidance
 * states them, with a button that asks the server to attempt the breakthrough.
 */
public final class CultivationStatScreen extends Screen {
    private static final String KEY = "screen.immortal_cultivation_mod.stat_menu";
    /**
     * Ends in a dot so suffixes such as "requirement.qi" append directly, giving the same keys the
     * guidance screen uses.
     */
    private static final String GUIDANCE = "screen.immortal_cultivation_mod.dao_guidance.";
    private static final int WINDOW_W = 300;
    private static final int WINDOW_H = 230;
    private static final int INK = 0xFF38352E;
    private static final int MUTED = 0xFF81796A;
    private static final int GOLD = 0xFF9B7C43;
    private static final int COMPLETE = 0xFF4F785A;

    /**
     * Assigned only in m_7856_, and m_86600_ dereferences it, so calling m_86600_ before m_7856_
     * would throw a NullPointerException.
     */
    private AbstractButton breakthroughButton;

    public CultivationStatScreen() {
        super(Component.m_237115_(KEY));
    }

    @Override protected void m_7856_() {
        int x = left(), y = top();
        // Buttons sit at y + 230 - 37 = y + 193 and are 20 tall, ending 17 px above the window's
        // bottom edge, below the inner box.
        breakthroughButton = m_142416_(new CultivationGuiButton(x + 20, y + WINDOW_H - 37, 150, 20,
                Component.m_237115_(KEY + ".breakthrough"),
                () -> PacketDistributor.sendToServer(new BreakthroughPayloads.ServerboundAttemptBreakthroughPayload())));
        // x + 300 - 102 puts the 82-wide back button's right edge at x + 280, mirroring the 20 px
        // left margin of the breakthrough button.
        m_142416_(new CultivationGuiButton(x + WINDOW_W - 102, y + WINDOW_H - 37, 82, 20,
                Component.m_237115_("gui.back"), this::m_7379_));
        // Sets the breakthrough button's state right away instead of waiting for the first tick.
        m_86600_();
    }

    @Override public void m_86600_() {
        // Offered while there is a next level; the server checks the requirements itself.
        breakthroughButton.f_93623_ = CultivationLevels.getNextStage(ClientData.cultivationData.cultivationLevel()) != null;
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = left(), y = top();
        // Dims the whole screen with a translucent overlay before the window is drawn on top.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, x, y, WINDOW_W, WINDOW_H);
        // The inner box runs from y + 36 with height 230 - 82 = 148, so it ends at y + 184, clear
        // of the button row at y + 193.
        CultivationGuiTextures.drawInnerBox(graphics, x + 20, y + 36, WINDOW_W - 40, WINDOW_H - 82);
        graphics.m_280653_(f_96547_, f_96539_, x + WINDOW_W / 2, y + 19, INK);
        ModAttachments.CultivationData data = ClientData.cultivationData;
        // Recomputed on each frame, so the numbers follow ClientData without any explicit refresh.
        CultivationBreakthrough.Requirements needs = CultivationBreakthrough.requirements(f_96541_.f_91074_, data);
        int textX = x + 32;
        int textY = y + 46;
        graphics.m_280614_(f_96547_, Component.m_237110_(KEY + ".level",
                CultivationLevels.displayName(data.cultivationLevel())), textX, textY, GOLD, false);
        textY += 12;
        graphics.m_280614_(f_96547_, Component.m_237110_(KEY + ".qi", data.qi(), needs.maximumQi()), textX, textY, INK, false);
        textY += 11;
        graphics.m_280614_(f_96547_, Component.m_237110_(KEY + ".progress", data.cultivationProgress(),
                needs.requiredProgress()), textX, textY, INK, false);
        // Rows step by 12, 11 and then 16: level at y + 46, qi at y + 58, progress at y + 69, and
        // requirements from y + 85.
        textY += 16;
        // At the last stage next() is null, so only the level, qi and progress lines are drawn.
        if (needs.next() != null) renderRequirements(graphics, needs, textX, textY);
        // Children are drawn last so the buttons stay above the landscape and text.
        for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** The lines of DaoGuidanceScreen's breakthrough status, with its keys. */
    private void renderRequirements(GuiGraphics graphics, CultivationBreakthrough.Requirements needs, int x, int y) {
        graphics.m_280614_(f_96547_, Component.m_237115_(GUIDANCE + "current_state"), x, y, GOLD, false);
        y += 12;
        ModAttachments.CultivationData data = ClientData.cultivationData;
        y = drawRequirement(graphics, x, y, needs.progressReady(), Component.m_237110_(GUIDANCE + "requirement.progress",
                data.cultivationProgress(), needs.requiredProgress()));
        y = drawRequirement(graphics, x, y, needs.qiReady(), Component.m_237110_(GUIDANCE + "requirement.qi",
                data.qi(), needs.maximumQi()));
        y = drawRequirement(graphics, x, y, needs.methodReady(), Component.m_237115_(GUIDANCE + "requirement.method"));
        // The pill line is drawn only when a pill is required; without it the chance line sits 11
        // px higher.
        if (needs.pillRequired()) {
            y = drawRequirement(graphics, x, y, needs.pillReady(), Component.m_237115_(GUIDANCE + "requirement.pill"));
        }
        graphics.m_280614_(f_96547_, Component.m_237110_(GUIDANCE + "success_chance", needs.successPercent()),
                x, y, MUTED, false);
    }

    private int drawRequirement(GuiGraphics graphics, int x, int y, boolean ready, Component text) {
        graphics.m_280614_(f_96547_, Component.m_237113_(ready ? "✓ " : "✕ ").m_7220_(text), x, y,
                ready ? COMPLETE : 0xFF9A493E, false);
        // Returns the next row's y so calls chain, each line taking 11 px.
        return y + 11;
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Integer division rounds down an odd remainder; for a width of 855, (855 - 300) / 2 = 277.
     */
    private int left() { return (f_96543_ - WINDOW_W) / 2; }
    private int top() { return (f_96544_ - WINDOW_H) / 2; }
}
