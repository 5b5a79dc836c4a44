/*
 * Draws the ding menu with flat colour fills over a landscape backdrop: bronze-framed slots at the
 * same coordinates DingMenu uses, and bars for heat and progress read from the menu's synced
 * values. Its one button sends button id 0 to the server, which DingMenu passes to the ding. The
 * button is disabled on each client tick while forging is on.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Screen of the ding: slip and material slots, heat and progress bars, and the forge button. */
public final class DingScreen extends AbstractContainerScreen<DingMenu> {
    private static final int INK = 0xFF3B3024;
    private static final int MUTED = 0xFF76634C;
    private static final int BRONZE = 0xFF846337;
    private static final int SLOT_FILL = 0xFFE7DDC8;
    private static final int HEAT = 0xFFD8502A;
    private static final int PROGRESS = 0xFFE0B040;
    private Button forgeButton;

    public DingScreen(DingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = DingMenu.IMAGE_WIDTH;
        f_97727_ = DingMenu.IMAGE_HEIGHT;
        // The label method below draws the title at fixed coordinates and does not read this x.
        // The inventory label sits 11 pixels above the first inventory row.
        f_97728_ = -1000;
        f_97730_ = DingMenu.PLAYER_INV_X;
        f_97731_ = DingMenu.PLAYER_INV_Y - 11;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The click goes through the client's game mode with this menu's container id and reaches
        // DingMenu's button handler on the server. The button sits 4 pixels in and 62 down, below
        // the slip slot at y 40.
        forgeButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.immortal_cultivation_mod.ding.forge"),
                button -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, DingMenu.BUTTON_FORGE))
                .m_252987_(f_97735_ + 4, f_97736_ + 62, 36, 20).m_253136_());
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (forgeButton != null) {
            // Re-read from the synced flag on every client tick, so the button comes back once
            // forging ends.
            forgeButton.f_93623_ = !f_97732_.forging();
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationGuiTextures.drawLandscape(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        slotFrame(graphics, f_97735_ + DingMenu.SLIP_X, f_97736_ + DingMenu.SLIP_Y);
        for (int index = 0; index < DingMenu.DING_SLOTS - 1; index++) {
            slotFrame(graphics, f_97735_ + DingMenu.MATERIAL_X + index % DingMenu.MATERIAL_COLUMNS * 18,
                    f_97736_ + DingMenu.MATERIAL_Y + index / DingMenu.MATERIAL_COLUMNS * 18);
        }
        // Both bars sit just above the inventory: heat 24 pixels above the first inventory row,
        // and progress 6 pixels below heat.
        int barY = f_97736_ + DingMenu.PLAYER_INV_Y - 24;
        // The heat scale is twice the target, or the current temperature if that is higher. Target
        // 600 with temperature 300 gives 1200 and a quarter bar of 40 pixels; temperature 1500
        // with the same target fills the bar. The outer max keeps the divisor at 1 when both
        // values are 0.
        int ceiling = Math.max(1, Math.max(f_97732_.targetTemperature() * 2, f_97732_.temperature()));
        bar(graphics, f_97735_ + 8, barY, 160, f_97732_.temperature() / (float) ceiling, HEAT);
        bar(graphics, f_97735_ + 8, barY + 6, 160,
                f_97732_.progress() / (float) com.example.immortal_cultivation_mod.block.DingBlockEntity.FORGE_TICKS, PROGRESS);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slotFrame(graphics, f_97735_ + DingMenu.PLAYER_INV_X + column * 18,
                        f_97736_ + DingMenu.PLAYER_INV_Y + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            slotFrame(graphics, f_97735_ + DingMenu.PLAYER_INV_X + column * 18, f_97736_ + DingMenu.PLAYER_INV_Y + 58);
        }
    }

    private static void bar(GuiGraphics graphics, int x, int y, int width, float fraction, int color) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + 4, BRONZE);
        graphics.m_280509_(x, y, x + width, y + 3, SLOT_FILL);
        // Clamped to the range 0 to 1, then rounded. At width 160, a fraction of 0.503 gives
        // 80.48, which fills 80 pixels.
        int filled = Math.round(width * Math.max(0.0F, Math.min(1.0F, fraction)));
        graphics.m_280509_(x, y, x + filled, y + 3, color);
    }

    private static void slotFrame(GuiGraphics graphics, int x, int y) {
        // A 1-pixel bronze border around the 16 by 16 item area, which starts at the slot's own x
        // and y.
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, BRONZE);
        graphics.m_280509_(x, y, x + 16, y + 16, SLOT_FILL);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, 8, 6, INK, false);
        Component heat = Component.m_237110_("screen.immortal_cultivation_mod.ding.temperature",
                f_97732_.temperature(), f_97732_.targetTemperature());
        // The temperature line is greyed out when the ding reports no fire.
        graphics.m_280614_(f_96547_, heat, 90, 6, f_97732_.hasFire() ? INK : MUTED, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, MUTED, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so they stay on top of everything else.
        m_280072_(graphics, mouseX, mouseY);
    }
}
