/*
 * Shows a fixed 260 by 170 window with three buttons, one each for the ATTACK, DEFENSE and
 * REGENERATION circle types. m_7856_ lays the buttons out from the same window size that m_88315_
 * uses to draw the frame and title, so the two must agree. A click sends a
 * ServerboundPlaceCirclePayload with the chosen type's m_7912_ value through PacketDistributor and
 * then calls m_7379_ on the screen.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundPlaceCirclePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CircleSelectionScreen extends Screen {

    /**
     * Shared by m_7856_ and m_88315_, so changing either value moves the frame and the buttons
     * together.
     */
    private static final int WINDOW_W = 260;
    private static final int WINDOW_H = 170;

    protected CircleSelectionScreen() {
        super(Component.m_237115_("gui.immortal_cultivation_mod.select_circle"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int centerX = this.f_96543_ / 2;
        // Window top plus 58 puts the first button below the title, which is drawn at window top
        // plus 20. With f_96544_ of 240 the window top is 35, so buttons start at 93, 123 and 153,
        // and the last ends at 177, inside the inner box that spans 75 to 191.
        int top = (this.f_96544_ - WINDOW_H) / 2 + 58;
        int bw = 150;
        int bh = 24;
        int gap = 6;
        // Every button uses x = centerX - 75, so all three are centred and stacked 30 apart
        // (height 24 plus gap 6).
        this.m_142416_(new MagicRitualGuiStyle.RitualButton(centerX - bw / 2, top, bw, bh,
                Component.m_237115_("circle_type.immortal_cultivation_mod.attack"),
                btn -> this.selectType(CircleType.ATTACK)));
        this.m_142416_(new MagicRitualGuiStyle.RitualButton(centerX - bw / 2, top + bh + gap, bw, bh,
                Component.m_237115_("circle_type.immortal_cultivation_mod.defense"),
                btn -> this.selectType(CircleType.DEFENSE)));
        this.m_142416_(new MagicRitualGuiStyle.RitualButton(centerX - bw / 2, top + (bh + gap) * 2, bw, bh,
                Component.m_237115_("circle_type.immortal_cultivation_mod.regeneration"),
                btn -> this.selectType(CircleType.REGENERATION)));
    }

    /**
     * Overridden with an empty body, so the call at the start of m_88315_ draws nothing beneath
     * the window.
     */
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The frame goes first and super.m_88315_ last, so the buttons are painted over the window
        // rather than hidden behind it.
        int x = (this.f_96543_ - WINDOW_W) / 2;
        int y = (this.f_96544_ - WINDOW_H) / 2;
        MagicRitualGuiStyle.drawWindow(graphics, x, y, WINDOW_W, WINDOW_H);
        // Half the title's m_92852_ width is subtracted from the horizontal midpoint to centre the
        // title.
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                this.f_96543_ / 2 - this.f_96547_.m_92852_(this.f_96539_) / 2, y + 20,
                MagicRitualGuiStyle.TEXT_COLOR, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The type is sent as its m_7912_ value rather than the enum itself, and m_7379_ follows right
     * after the send.
     */
    private void selectType(CircleType type) {
        PacketDistributor.sendToServer(new ServerboundPlaceCirclePayload(type.m_7912_()));
        this.m_7379_();
    }
}
