/*
 * Draws the drawer inventory screen: a 176 by 176 landscape panel, an inner box around the three
 * drawer slots, a second box around the player inventory, and 18px slot frames at the offsets the
 * menu gives its slots. The title is centred at y 10 and the inventory label is drawn at its
 * stored position.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Inventory screen for one medicine-cabinet drawer. */
public final class MedicineDrawerScreen
        extends AbstractContainerScreen<MedicineDrawerMenu> {
    private static final int INK = 0xFF3B3024;
    private static final int MUTED = 0xFF76634C;
    private static final int BRONZE = 0xFF846337;
    private static final int SLOT_FILL = 0xFFE7DDC8;

    public MedicineDrawerScreen(MedicineDrawerMenu menu,
                                Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        f_97727_ = 176;
        f_97728_ = -1000;
        // Label position read by the label drawing below; y 71 sits just above the inventory box
        // that starts at 74.
        f_97730_ = 8;
        f_97731_ = 71;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick,
                            int mouseX, int mouseY) {
        CultivationGuiTextures.drawLandscape(graphics, f_97735_, f_97736_,
                f_97726_, f_97727_);
        // Box spans x 49 to 127 and y 27 to 69, around the drawer frames at x 61 to 115 and y 37
        // to 55.
        CultivationGuiTextures.drawInnerBox(graphics, f_97735_ + 49,
                f_97736_ + 27, 78, 42);
        // Offsets 62, 38, 8, 84 and 84 + 58 repeat the menu's DRAWER_X, DRAWER_Y, PLAYER_X,
        // PLAYER_Y and hotbar y 142, so both must change together.
        for (int slot = 0; slot < MedicineDrawerMenu.DRAWER_SLOT_COUNT; slot++) {
            slotFrame(graphics, f_97735_ + 62 + slot * 18, f_97736_ + 38);
        }
        CultivationGuiTextures.drawInnerBox(graphics, f_97735_, f_97736_ + 74,
                f_97726_, 102);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slotFrame(graphics, f_97735_ + 8 + column * 18,
                        f_97736_ + 84 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            slotFrame(graphics, f_97735_ + 8 + column * 18, f_97736_ + 84 + 58);
        }
    }

    /**
     * Draws an 18px bronze square with a 16px fill inset by 1px, so the fill covers exactly the
     * 16px item area at x, y.
     */
    private static void slotFrame(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, BRONZE);
        graphics.m_280509_(x, y, x + 16, y + 16, SLOT_FILL);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Centres the title by subtracting half its text width from half the panel width.
        graphics.m_280614_(f_96547_, f_96539_,
                f_97726_ / 2 - f_96547_.m_92852_(f_96539_) / 2, 10, INK, false);
        graphics.m_280614_(f_96547_, f_169604_,
                f_97730_, f_97731_, MUTED, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
                       float partialTick) {
        // The extra call runs after the base drawing, so what it draws sits over the slots.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
