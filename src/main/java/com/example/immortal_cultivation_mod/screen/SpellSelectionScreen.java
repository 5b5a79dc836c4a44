/*
 * Lays out a grid of buttons for SpellWheelScreen.choices(), filling each column top to bottom
 * before starting the next. A panel sized to that grid is drawn behind the buttons. Pressing a
 * button hands the id to SpellWheelScreen.equip, sends the guidance action "equip_spell" to the
 * server, and closes the screen. The panel bounds are computed in init and read in render, so
 * render depends on init having run first.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The spell selection: one button for each of the wheel's choices. Pressing one equips that
 * spell for the cast key, tells the Dao guidance, and closes the screen.
 */
public class SpellSelectionScreen extends Screen {
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 4;
    private static final int TOP = 40;

    private int panelLeft;
    private int panelRight;
    private int panelBottom;

    public SpellSelectionScreen() {
        super(Component.m_237115_("screen.immortal_cultivation_mod.spell_selection"));
    }

    @Override
    protected void m_7856_() {
        List<String> spells = SpellWheelScreen.choices();
        // As many rows as fit between the title and the bottom edge, then the next column.
        int rows = Math.max(1, (f_96544_ - TOP - GAP) / (BUTTON_HEIGHT + GAP));
        // For a height of 240: (240 - 40 - 4) / 24 = 8 rows. Eleven spells then need (11 + 7) / 8
        // = 2 columns. With no spells this still gives 1 column.
        int columns = Math.max(1, (spells.size() + rows - 1) / rows);
        // Centres the grid, whose width is columns * 124 - 4. With a width of 400 and 2 columns:
        // (400 - 248 + 4) / 2 = 78.
        int left = (f_96543_ - columns * (BUTTON_WIDTH + GAP) + GAP) / 2;
        panelLeft = left - GAP * 2;
        panelRight = left + columns * (BUTTON_WIDTH + GAP) - GAP + GAP * 2;
        // The height counts only the rows actually used, so fewer spells than rows give a shorter
        // panel. With no spells Math.min yields 0, and the panel covers just the title area plus
        // GAP.
        panelBottom = TOP + Math.min(rows, spells.size()) * (BUTTON_HEIGHT + GAP) + GAP;
        for (int index = 0; index < spells.size(); index++) {
            String spellId = spells.get(index);
            // index / rows picks the column and index % rows picks the row, which is what fills
            // columns downward first.
            m_142416_(new CultivationGuiButton(left + index / rows * (BUTTON_WIDTH + GAP),
                    TOP + index % rows * (BUTTON_HEIGHT + GAP), BUTTON_WIDTH, BUTTON_HEIGHT,
                    SpellWheelScreen.name(spellId), () -> equip(spellId)));
        }
    }

    private void equip(String spellId) {
        SpellWheelScreen.equip(spellId);
        PacketDistributor.sendToServer(new DaoGuidancePayloads.ServerboundDaoGuidanceActionPayload("equip_spell"));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        CultivationGuiTextures.drawInnerBox(graphics, panelLeft, TOP - 26, panelRight - panelLeft,
                panelBottom - TOP + 26);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, TOP - 16, 0xFFFFD66B);
        // No child widgets means no spells, so the empty text is drawn in the panel instead.
        if (m_6702_().isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.spell_wheel.empty"),
                    f_96543_ / 2, TOP + 6, 0xFFCCCCCC);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
