/*
 * Shows a scrollable list of on/off toggles, one per block-breaking category; pressing one flips
 * the client-side setting and relabels the rows. Row buttons keep fixed base positions shifted by
 * a scroll offset that the mouse wheel and the Page Up, Page Down, Home and End keys adjust.
 * updateScroll clamps that offset, moves the buttons and hides any button not fully inside the
 * viewport. Rendering draws the panel, title, notice text, clipped row backgrounds and a scroll
 * thumb before the widgets. The back button and closing both return to the screen that opened this
 * one.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public final class BlockBreakingSettingsScreen extends FittedMenuScreen {
    private static final String PREFIX = "screen.immortal_cultivation_mod.settings.block_breaking";
    private static final String SETTINGS_PREFIX = "screen.immortal_cultivation_mod.settings.";
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 385;
    private static final int ROW_PITCH = 30;
    private static final int BUTTON_HEIGHT = 22;

    private final Screen parent;
    /**
     * Maps each row button to its unscrolled y. Insertion order matches Category.values(), which
     * updateLabels relies on to pair buttons with categories.
     */
    private final Map<AbstractWidget, Integer> rowWidgets = new LinkedHashMap<>();
    /**
     * Pixel offset into the row list, kept within 0..maxScroll by updateScroll.
     */
    private int scroll;

    public BlockBreakingSettingsScreen(Screen parent) {
        super(Component.m_237115_(PREFIX), PANEL_WIDTH + 20, PANEL_HEIGHT + 20);
        this.parent = parent;
    }

    /**
     * Clears the row map first because the menu may be built again. Buttons sit 2 pixels into
     * their 30-pixel rows, and the final updateScroll applies the kept offset to the new buttons.
     */
    @Override
    protected void initMenu() {
        rowWidgets.clear();
        int x = panelX() + 50;
        int width = panelWidth() - 100;
        int index = 0;
        for (BlockBreakingSettings.Category category : BlockBreakingSettings.Category.values()) {
            int y = contentTop() + index++ * ROW_PITCH + 2;
            CultivationGuiButton button = new CultivationGuiButton(x, y, width, BUTTON_HEIGHT,
                    label(category), () -> {
                ClientData.setBlockBreaking(category, !ClientData.blockBreaking(category));
                updateLabels();
            }).setTextScale(1.0F);
            button.m_257544_(Tooltip.m_257550_(
                    Component.m_237115_(PREFIX + "." + category.id() + ".description")));
            m_142416_(button);
            rowWidgets.put(button, y);
        }
        m_142416_(new CultivationGuiButton(panelX() + panelWidth() / 2 - 55,
                panelY() + panelHeight() - 29, 110, BUTTON_HEIGHT,
                Component.m_237115_("gui.back"), this::m_7379_).setTextScale(1.0F));
        updateScroll();
    }

    private Component label(BlockBreakingSettings.Category category) {
        return Component.m_237110_(PREFIX + "." + category.id(),
                Component.m_237115_(SETTINGS_PREFIX + (ClientData.blockBreaking(category) ? "on" : "off")));
    }

    private void updateLabels() {
        int index = 0;
        for (AbstractWidget widget : rowWidgets.keySet()) {
            widget.m_93666_(label(BlockBreakingSettings.Category.values()[index++]));
        }
    }

    /**
     * A button is visible only when it lies wholly inside the viewport, so a partly clipped one is
     * hidden. If it held focus, the focus is dropped so the keyboard cannot press a hidden button.
     */
    private void updateScroll() {
        scroll = Mth.m_14045_(scroll, 0, maxScroll());
        int bottom = contentTop() + contentHeight();
        rowWidgets.forEach((widget, baseY) -> {
            widget.m_253211_(baseY - scroll);
            widget.f_93624_ = widget.m_252907_() >= contentTop()
                    && widget.m_252907_() + widget.m_93694_() <= bottom;
            if (!widget.f_93624_ && m_7222_() == widget) {
                m_7522_(null);
            }
        });
    }

    @Override
    protected void renderMenu(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, x, y, panelWidth(), panelHeight());
        drawCentered(graphics, f_96539_, y + 20, 0xFF38352E);
        List<FormattedCharSequence> notice = f_96547_.m_92923_(
                Component.m_237115_(PREFIX + ".notice"), panelWidth() - 80);
        for (int row = 0; row < Math.min(2, notice.size()); row++) {
            FormattedCharSequence line = notice.get(row);
            graphics.m_280649_(f_96547_, line, x + panelWidth() / 2 - f_96547_.m_92724_(line) / 2,
                    y + 38 + row * 10, 0xFF645C4D, false);
        }
        // Row backgrounds are clipped to the viewport and are 26 high at the same 30-pixel pitch
        // as the buttons, so each 22-high button sits inside its band.
        graphics.m_280588_(x + 20, contentTop(), x + panelWidth() - 20, contentTop() + contentHeight());
        for (int row = 0; row < BlockBreakingSettings.Category.values().length; row++) {
            int rowY = contentTop() + row * ROW_PITCH - scroll;
            graphics.m_280509_(x + 39, rowY, x + panelWidth() - 39, rowY + 26, 0x22A89B7D);
            graphics.m_280637_(x + 39, rowY, panelWidth() - 78, 26, 0x2C897451);
        }
        graphics.m_280618_();
        // Thumb height is proportional to the visible share, with a minimum of 18. A viewport of
        // 200 and maxScroll 100 give 200 * 200 / 300 = 133, and scroll 50 places the thumb 50 * 67
        // / 100 = 33 below the top.
        if (maxScroll() > 0) {
            int viewport = contentHeight();
            int full = viewport + maxScroll();
            int thumbHeight = Math.max(18, viewport * viewport / full);
            int thumbY = contentTop() + scroll * (viewport - thumbHeight) / maxScroll();
            graphics.m_280509_(x + panelWidth() - 22, thumbY,
                    x + panelWidth() - 18, thumbY + thumbHeight, 0xAA897451);
        }
        super.renderMenu(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Shrinks the title to fit panelWidth - 70 but never enlarges it. The x is computed in scaled
     * space so the text stays centered on the panel.
     */
    private void drawCentered(GuiGraphics graphics, Component text, int y, int color) {
        int textWidth = f_96547_.m_92852_(text);
        float scale = Math.min(1.0F, (float) (panelWidth() - 70) / Math.max(1, textWidth));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(f_96547_, text, Math.round((panelX() + panelWidth() / 2.0F) / scale
                - textWidth / 2.0F), Math.round(y / scale), color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * One wheel step moves one row, 30 pixels; positive amounts scroll toward the top.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollAmount) {
        scroll -= (int) (scrollAmount * ROW_PITCH);
        updateScroll();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN
                || keyCode == GLFW.GLFW_KEY_HOME || keyCode == GLFW.GLFW_KEY_END) {
            // Home jumps to the top and End to Integer.MAX_VALUE, which updateScroll clamps to the
            // last position. The page keys move by one viewport height.
            scroll = keyCode == GLFW.GLFW_KEY_HOME ? 0
                    : keyCode == GLFW.GLFW_KEY_END ? Integer.MAX_VALUE
                    : scroll + (keyCode == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1) * contentHeight();
            updateScroll();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private int contentTop() {
        return panelY() + 66;
    }

    /**
     * The floor of 1 keeps the viewport positive; with the panel at least 248 high, it is at least
     * 130 anyway.
     */
    private int contentHeight() {
        return Math.max(1, panelHeight() - 118);
    }

    /**
     * Zero when every row fits, which also suppresses the scroll thumb.
     */
    private int maxScroll() {
        return Math.max(0, BlockBreakingSettings.Category.values().length * ROW_PITCH - contentHeight());
    }

    /**
     * The panel is between 280 and 430 wide, keeps a 10-pixel margin on each side when the window
     * allows, and is centered.
     */
    private int panelWidth() {
        return Math.min(PANEL_WIDTH, Math.max(280, f_96543_ - 20));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(248, f_96544_ - 20));
    }

    private int panelX() {
        return (f_96543_ - panelWidth()) / 2;
    }

    private int panelY() {
        return (f_96544_ - panelHeight()) / 2;
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    /**
     * Returns to the screen that opened this one instead of closing to the game.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
