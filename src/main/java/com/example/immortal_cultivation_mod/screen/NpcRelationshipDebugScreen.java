/*
 * Gives a fixed-size window for viewing an NPC's four relationship values and nudging each one by
 * ±1 or ±10. Button clicks do not change the values locally; each sends a "DEBUG_RELATION_" action
 * with the delta to the server. When fresh NpcClientData arrives through updateNpcData, the screen
 * replaces its data and rebuilds its widgets, so displayed values reflect server state rather than
 * local guesses.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.NpcClientData;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NpcRelationshipDebugScreen extends Screen implements NpcDataScreen {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 350;

    private NpcClientData data;

    public NpcRelationshipDebugScreen(NpcClientData data) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.npc.debug_relationship.title"));
        this.data = data;
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        // The window is centred by splitting the leftover width and height, and the same
        // calculation is repeated in the render method so buttons and text line up.
        int x = (this.f_96543_ - WINDOW_WIDTH) / 2;
        int y = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        // Rows are 59 pixels apart; each row's buttons sit 16 pixels below the label drawn at the
        // same offset in the render method.
        this.addRowButtons(x, y + 86, "FRIENDSHIP");
        this.addRowButtons(x, y + 145, "TRUST");
        this.addRowButtons(x, y + 204, "AFFECTION");
        this.addRowButtons(x, y + 263, "HATRED");
        // The Done button is 84 wide and offset by half its width from the window centre, placed
        // 31 pixels above the bottom edge.
        this.m_142416_(new CultivationGuiButton(x + WINDOW_WIDTH / 2 - 42, y + WINDOW_HEIGHT - 31, 84, 20, Component.m_237115_("gui.done"), this::m_7379_));
    }

    private void addRowButtons(int x, int y, String stat) {
        this.m_142416_(new CultivationGuiButton(x + 28, y + 16, 40, 20, Component.m_237113_("-10"), () -> this.adjust(stat, -10)));
        this.m_142416_(new CultivationGuiButton(x + 72, y + 16, 36, 20, Component.m_237113_("-1"), () -> this.adjust(stat, -1)));
        this.m_142416_(new CultivationGuiButton(x + 112, y + 16, 36, 20, Component.m_237113_("+1"), () -> this.adjust(stat, 1)));
        this.m_142416_(new CultivationGuiButton(x + 152, y + 16, 40, 20, Component.m_237113_("+10"), () -> this.adjust(stat, 10)));
    }

    private void adjust(String stat, int delta) {
        // The stat name becomes part of the action string, so "TRUST" with -10 sends
        // "DEBUG_RELATION_TRUST" and the integer -10.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundNpcActionPayload(this.data.entityId(), "DEBUG_RELATION_" + stat, delta));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = (this.f_96543_ - WINDOW_WIDTH) / 2;
        int y = (this.f_96544_ - WINDOW_HEIGHT) / 2;
        // The translucent full-screen fill is drawn here rather than in the background override,
        // which is left empty.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 1711276032);
        CultivationGuiTextures.drawNpc(graphics, x, y, WINDOW_WIDTH, WINDOW_HEIGHT);
        // Centres the text by offsetting half the leftover width; a 100 pixel wide title lands at
        // x + 70.
        graphics.m_280614_(this.f_96547_, this.f_96539_, x + (WINDOW_WIDTH - this.f_96547_.m_92852_(this.f_96539_)) / 2, y + 20, -13881043, false);
        graphics.m_280056_(this.f_96547_, this.data.name(), x + (WINDOW_WIDTH - this.f_96547_.m_92895_(this.data.name())) / 2, y + 47, -13542576, false);
        this.drawValue(graphics, x, y + 86, "friendship", this.data.friendship());
        this.drawValue(graphics, x, y + 145, "trust", this.data.trust());
        this.drawValue(graphics, x, y + 204, "affection", this.data.affection());
        this.drawValue(graphics, x, y + 263, "hatred", this.data.hatred());
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawValue(GuiGraphics graphics, int x, int y, String stat, int value) {
        Component label = Component.m_237110_("screen.immortal_cultivation_mod.npc.debug_relationship." + stat, value);
        graphics.m_280614_(this.f_96547_, label, x + 28, y, -13881043, false);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    public boolean m_7043_() {
        return false;
    }

    @Override
    public int npcEntityId() {
        return this.data.entityId();
    }

    @Override
    public void updateNpcData(NpcClientData data) {
        this.data = data;
        if (this.f_96541_ != null) {
            // Re-running initialisation clears and recreates every button so their lambdas capture
            // the same data that the labels now show.
            this.m_6575_(this.f_96541_, this.f_96543_, this.f_96544_);
        }
    }
}
