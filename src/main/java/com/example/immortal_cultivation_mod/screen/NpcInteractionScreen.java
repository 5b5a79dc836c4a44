/*
 * Builds the main action menu shown when a player interacts with an NPC, laying out a grid of
 * buttons that either open a page of NpcOptionScreen or send a follow or stay command. Layout
 * happens in buildContent, while renderContent draws the relationship values and current command
 * mode below the grid. Each frame, renderForeground asks DaoGuidanceClient which guided action is
 * current and draws a pulsing outline around the matching button. The four button fields exist so
 * that lookup has a target; they are assigned during buildContent and must be set before
 * renderForeground uses them.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.client.NpcClientData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class NpcInteractionScreen extends AbstractNpcScreen {
    private NpcButton talkButton;
    private NpcButton interactButton;
    private NpcButton tradeButton;
    private NpcButton questButton;

    public NpcInteractionScreen(NpcClientData data) {
        // The base class receives the result of withoutStatus rather than the raw data, and the
        // title comes from a translation key.
        super(data.withoutStatus(), Component.m_237115_("screen.immortal_cultivation_mod.npc.title"));
    }

    @Override
    protected void buildContent() {
        int x = contentX();
        int y = contentY() + 22;
        int gap = 8;
        // Two columns share the content width with an 8 pixel gap, so a content width of 200 gives
        // buttons 96 wide at x and x + 104.
        int buttonWidth = (contentWidth() - gap) / 2;
        int buttonHeight = 25;
        // Rows sit 32 pixels apart (25 high plus a 7 pixel gap), giving rows at y, y + 32, y + 64,
        // y + 96 and the full-width About button at y + 128.
        talkButton = addPageButton(x, y, buttonWidth, buttonHeight, "talk", NpcOptionScreen.Page.TALK);
        interactButton = addPageButton(x + buttonWidth + gap, y, buttonWidth, buttonHeight, "interact", NpcOptionScreen.Page.INTERACT);
        tradeButton = addPageButton(x, y + 32, buttonWidth, buttonHeight, "trade", NpcOptionScreen.Page.TRADE);
        questButton = addPageButton(x + buttonWidth + gap, y + 32, buttonWidth, buttonHeight, "quest", NpcOptionScreen.Page.QUEST);
        // The label flips with the current mode: "following" produces the key ending
        // ".npc.travel.stop", while any other mode, including null, produces the one ending
        // ".npc.action.travel".
        Component travelLabel = Component.m_237115_("screen.immortal_cultivation_mod" + ("following".equals(data.commandMode()) ? ".npc.travel.stop" : ".npc.action.travel"));
        addNpcButton(x, y + 64, buttonWidth, buttonHeight, travelLabel, () -> sendAction("TOGGLE_FOLLOW"));
        addNpcButton(x + buttonWidth + gap, y + 64, buttonWidth, buttonHeight, Component.m_237115_("screen.immortal_cultivation_mod.npc.action.stay"), () -> sendAction("STAY"));
        addPageButton(x, y + 96, buttonWidth, buttonHeight, "teach", NpcOptionScreen.Page.TEACH);
        addPageButton(x + buttonWidth + gap, y + 96, buttonWidth, buttonHeight, "inventory", NpcOptionScreen.Page.INVENTORY);
        addPageButton(x, y + 128, contentWidth(), buttonHeight, "about", NpcOptionScreen.Page.ABOUT);
    }

    /**
     * Each page key is appended to the shared ".npc.action." prefix, and clicking swaps to a new
     * NpcOptionScreen built from this screen's current data and the given page.
     */
    private NpcButton addPageButton(int x, int y, int width, int height, String key, NpcOptionScreen.Page page) {
        return addNpcButton(x, y, width, height, Component.m_237115_("screen.immortal_cultivation_mod.npc.action." + key), () -> f_96541_.m_91152_(new NpcOptionScreen(data, page)));
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Checks run in a fixed order and the first match wins, with "weapon_attack" mapped to the
        // interact button; if no guided action matches, nothing is highlighted.
        NpcButton target = DaoGuidanceClient.isCurrentAction("talk_npc") ? this.talkButton : DaoGuidanceClient.isCurrentAction("weapon_attack") ? this.interactButton : DaoGuidanceClient.isCurrentAction("trade_npc") ? this.tradeButton : DaoGuidanceClient.isCurrentAction("accept_quest") ? this.questButton : null;
        if (target == null) {
            return;
        }
        // The sine term swings between -65 and 65, so pulse runs from 80 to 210 and repeats
        // roughly every 1.13 seconds (2π × 180 ms).
        int pulse = 145 + (int)(Math.sin((double)System.currentTimeMillis() / 180.0) * 65.0);
        // The clamped pulse is shifted into the top byte as alpha over a fixed RGB value, so at
        // sin = 0 the alpha is 145.
        int color = Math.max(70, Math.min(230, pulse)) << 24 | 0xF0C66B;
        // The rectangle extends 3 pixels beyond each side of the target button.
        graphics.m_280637_(target.m_252754_() - 3, target.m_252907_() - 3, target.m_5711_() + 6, target.m_93694_() + 6, color);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawSectionTitle(graphics, Component.m_237115_("screen.immortal_cultivation_mod.npc.choose_action"), contentY());
        // Text is placed 180 pixels below the content top, below the last button row at +150 to
        // +175.
        int relationY = contentY() + 180;
        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.npc.relation_summary", new Object[]{this.data.friendship(), this.data.trust(), this.data.affection(), this.data.hatred()}), contentX(), relationY, -9867158, false);
        // The command line's translation key is built directly from commandMode, with a 13 pixel
        // line spacing.
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.npc.command." + this.data.commandMode()), contentX(), relationY + 13, -13542576, false);
    }

    @Override
    protected boolean shouldRenderStatus(String statusKey) {
        // Only these three follow-related status keys are allowed through; every other status is
        // suppressed on this screen.
        return statusKey.equals("npc.status.following") || statusKey.equals("npc.status.not_following") || statusKey.equals("npc.status.staying");
    }

    @Override
    public void m_7379_() {
        // Delegates to the base class's closeInteraction instead of finishing the close here.
        closeInteraction();
    }
}
