/*
 * Builds a scrollable settings menu of toggle rows, plus a fixed Done button, inside a landscape
 * panel that is sized to the window. Most toggles flip a ClientData or ModClientConfig flag and
 * then relabel their own button from the new value. initMenu lays the rows out through rowTop and
 * buttonY and records each row widget's unscrolled Y in rowWidgets. updateScroll uses those Y
 * values to move widgets by the scroll offset and to hide the ones that leave the content band.
 * renderMenu draws clipped row backgrounds at the same rowTop positions and a scrollbar, so
 * drawing and widgets share one layout.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.ring.RingAiConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class CultivationSettingsScreen extends FittedMenuScreen {
    private static final String TRANSLATION_PREFIX = "screen.immortal_cultivation_mod.settings.";
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT  = 385;
    private static final int BUTTON_HEIGHT = 22;
    private static final int MIN_BUTTON_HEIGHT = 18;
    private static final int ROW_HEIGHT = 26;
    private static final int ROW_GAP = 2;
    private static final int CONTENT_TOP_TEXTURE_Y = 198;
    private static final int CONTENT_BOTTOM_TEXTURE_Y = 949;
    /**
     * Pixel offset of the rows, kept between 0 and contentExtent minus contentHeight by
     * updateScroll.
     */
    private int scroll;
    /**
     * Maps each scrolling widget to its Y at scroll 0. Insertion order is kept, and the Done
     * button is never added, so it stays put.
     */
    private final Map<AbstractWidget, Integer> rowWidgets = new LinkedHashMap<>();
    /**
     * Starts empty. It is drawn under the content only once a failed ring AI save sets it.
     */
    private Component status = Component.m_237119_();
    private CultivationGuiButton autoChannelButton;
    private CultivationGuiButton outwardQiButton, outwardQiAutoFitButton, outwardQiSizeScrollButton;
    private CultivationGuiButton creativeFlightButton, combatStateButton, chinesePoemButton;
    private CultivationGuiButton formationPlatePaymentButton, qiUseParticlesButton, spiritualSenseQiCurrentsButton;
    private CultivationGuiButton droughtDomainButton;
    public CultivationSettingsScreen() {
        super(Component.m_237115_("screen.immortal_cultivation_mod.settings"), 450, 405);
    }
    @Override protected void initMenu() {
        // Drops entries from an earlier initMenu call so old widgets are not repositioned.
        rowWidgets.clear();
        boolean showCreativeFlight = showCreativeFlightOption();
        int left = panelX();
        int top = panelY();
        int buttonX = left + 50;
        // Leaves a 50-pixel margin on each side, so a 430-wide panel gives 330-wide buttons.
        int buttonWidth = panelWidth() - (buttonX - left) * 2;
        int rowButtonHeight = buttonHeight(showCreativeFlight);
        this.m_142416_(new CultivationGuiButton(
                buttonX,
                buttonY(0, showCreativeFlight),
                buttonWidth, rowButtonHeight,
                Component.m_237115_(TRANSLATION_PREFIX + "block_breaking"),
                () -> f_96541_.m_91152_(new BlockBreakingSettingsScreen(this))))
                .m_257544_(Tooltip.m_257550_(
                        Component.m_237115_(TRANSLATION_PREFIX + "block_breaking.description")));
        // Each toggle lambda flips the stored flag and then rebuilds its label from the re-read
        // value, so the label always shows what is now stored.
        autoChannelButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(1, showCreativeFlight), buttonWidth, rowButtonHeight,
                autoChannelLabel(), () -> { ClientData.setAutoChannelWeaponQi(!ClientData.autoChannelWeaponQi()); autoChannelButton.m_93666_(autoChannelLabel()); }));
        outwardQiButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(2, showCreativeFlight), buttonWidth, rowButtonHeight,
                outwardQiLabel(), () -> { ClientData.setOutwardQiRelease(!ClientData.outwardQiRelease()); outwardQiButton.m_93666_(outwardQiLabel()); }));
        outwardQiAutoFitButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(3, showCreativeFlight), buttonWidth, rowButtonHeight, outwardQiAutoFitLabel(), () -> {ClientData.setOutwardQiAutoFit(!ClientData.outwardQiAutoFit());outwardQiAutoFitButton.m_93666_(outwardQiAutoFitLabel());}));
        outwardQiAutoFitButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(TRANSLATION_PREFIX + "outward_qi_auto_fit.description")));
        outwardQiSizeScrollButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(4, showCreativeFlight), buttonWidth, rowButtonHeight, outwardQiSizeScrollLabel(), () -> {ModClientConfig.setExternalQiSizeMouseWheel(!ModClientConfig.enableExternalQiSizeMouseWheel());outwardQiSizeScrollButton.m_93666_(outwardQiSizeScrollLabel());}));
        outwardQiSizeScrollButton.m_257544_(Tooltip.m_257550_(Component.m_237115_(TRANSLATION_PREFIX + "outward_qi_size_scroll.description")));
        combatStateButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(5, showCreativeFlight), buttonWidth, rowButtonHeight, combatStateLabel(), () -> {ClientData.setCombatStateEnabled(!ClientData.combatStateEnabled());combatStateButton.m_93666_(combatStateLabel());}));
        chinesePoemButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(6, showCreativeFlight), buttonWidth, rowButtonHeight, chinesePoemLabel(), () -> {ClientData.setChinesePoemDescriptions(!ClientData.chinesePoemDescriptions());chinesePoemButton.m_93666_(chinesePoemLabel());}));
        formationPlatePaymentButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(7, showCreativeFlight), buttonWidth, rowButtonHeight, formationPlatePaymentLabel(), () -> {ClientData.setFormationPlateQiFirst(!ClientData.formationPlateQiFirst());formationPlatePaymentButton.m_93666_(formationPlatePaymentLabel());}));
        qiUseParticlesButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(8, showCreativeFlight), buttonWidth, rowButtonHeight, qiUseParticlesLabel(), () -> {ClientData.setShowQiUseParticles(!ClientData.showQiUseParticles());qiUseParticlesButton.m_93666_(qiUseParticlesLabel());}));
        spiritualSenseQiCurrentsButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(9, showCreativeFlight), buttonWidth, rowButtonHeight, spiritualSenseQiCurrentsLabel(), () -> {ClientData.setShowSpiritualSenseQiCurrents(!ClientData.showSpiritualSenseQiCurrents());spiritualSenseQiCurrentsButton.m_93666_(spiritualSenseQiCurrentsLabel());}));
        droughtDomainButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(10, showCreativeFlight), buttonWidth, rowButtonHeight, droughtDomainLabel(), () -> {ClientData.setDroughtZombieDomainEnabled(!ClientData.droughtZombieDomainEnabled());droughtDomainButton.m_93666_(droughtDomainLabel());}));
        // Cleared first, so a hidden creative flight row leaves no button from a previous layout.
        creativeFlightButton = null;
        if (showCreativeFlight) {
            creativeFlightButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(11, true), buttonWidth, rowButtonHeight, creativeFlightLabel(), () -> {ClientData.setJindanCreativeFlight(!ClientData.jindanCreativeFlight());creativeFlightButton.m_93666_(creativeFlightLabel());}));
        }
        // The creative flight row takes index 11 when shown, which pushes both ring AI rows down
        // one slot.
        int next = showCreativeFlight ? 12 : 11;
        // The host check runs again at click time. The new Settings copies every field of the old
        // one except the flipped enabled flag. After a successful save the widgets are rebuilt so
        // the label updates. If the save throws, status is set to the config error key.
        CultivationGuiButton aiButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(next, showCreativeFlight), buttonWidth, rowButtonHeight, aiLabel(), () -> {if (RingAiSettingsScreen.hostMayConfigure()) {RingAiConfig.Settings old=RingAiConfig.get(); try {RingAiConfig.save(new RingAiConfig.Settings(!old.enabled(), old.endpoint(), old.model(), old.apiKey(), old.protocol())); m_232761_();}catch(Exception ex){status=Component.m_237115_("ring.ai.config_error");}}}));
        // Disables the button rather than hiding it, so its row still shows the host-only label.
        aiButton.f_93623_=RingAiSettingsScreen.hostMayConfigure();
        CultivationGuiButton apiButton = this.m_142416_(new CultivationGuiButton(buttonX, buttonY(next + 1, showCreativeFlight), buttonWidth, rowButtonHeight, Component.m_237115_("ring.ai.settings"), () -> f_96541_.m_91152_(new RingAiSettingsScreen(this))));
        apiButton.f_93623_=RingAiSettingsScreen.hostMayConfigure();
        // Remember each row widget's unscrolled Y so scrolling can reposition it.
        for (GuiEventListener child : m_6702_()) { if (child instanceof AbstractWidget widget) { if (widget instanceof CultivationGuiButton button) {
            button.setTextScale(1.0F);
        } rowWidgets.put(widget, widget.m_252907_() + scroll); }}
        this.m_142416_(new CultivationGuiButton(
                left + panelWidth() / 2 - 55,
                top + panelHeight() - 29,
                110, BUTTON_HEIGHT,
                Component.m_237115_(TRANSLATION_PREFIX + "done"), this::m_7379_))
                .setTextScale(1.0F);
        // Clamps any scroll carried over from an earlier layout and sets each row's visibility.
        updateScroll();
    }
    /**
     * Every on/off label wraps a translated on or off word in the setting's translation key.
     */
    private Component autoChannelLabel() { return Component.m_237110_(TRANSLATION_PREFIX + "auto_channel", Component.m_237115_(TRANSLATION_PREFIX + (ClientData.autoChannelWeaponQi() ? "on" : "off"))); }
    private Component creativeFlightLabel() { return Component.m_237110_(TRANSLATION_PREFIX + "jindan_flight", Component.m_237115_(TRANSLATION_PREFIX + (ClientData.jindanCreativeFlight() ? "on" : "off"))); }
    private Component outwardQiLabel() { return Component.m_237110_(TRANSLATION_PREFIX + "outward_qi", Component.m_237115_(TRANSLATION_PREFIX + (ClientData.outwardQiRelease() ? "on" : "off"))); }
    private Component outwardQiAutoFitLabel() { return Component.m_237110_(TRANSLATION_PREFIX + "outward_qi_auto_fit", Component.m_237115_(TRANSLATION_PREFIX + (ClientData.outwardQiAutoFit() ? "on" : "off"))); }
    private Component outwardQiSizeScrollLabel() { return Component.m_237110_(TRANSLATION_PREFIX + "outward_qi_size_scroll", Component.m_237115_(TRANSLATION_PREFIX + (ModClientConfig.enableExternalQiSizeMouseWheel() ? "on" : "off"))); }
    private Component combatStateLabel() { return Component.m_237110_(TRANSLATION_PREFIX + "combat_state", Component.m_237115_(TRANSLATION_PREFIX + (ClientData.combatStateEnabled() ? "on" : "off"))); }
    private Component chinesePoemLabel() { return Component.m_237110_(TRANSLATION_PREFIX + "chinese_poems", Component.m_237115_(TRANSLATION_PREFIX + (ClientData.chinesePoemDescriptions() ? "on" : "off"))); }
    /**
     * Shows the payment order instead of on/off: qi then spirit stone when the flag is true,
     * otherwise spirit stone then qi.
     */
    private Component formationPlatePaymentLabel() {
        return Component.m_237110_(
                TRANSLATION_PREFIX + "formation_plate_payment",
                Component.m_237115_(TRANSLATION_PREFIX + (
                        ClientData.formationPlateQiFirst()
                                ? "payment_qi_spirit_stone"
                                : "payment_spirit_stone_qi")));
    }
    private Component qiUseParticlesLabel() { return Component.m_237110_(TRANSLATION_PREFIX+"qi_use_particles",Component.m_237115_(TRANSLATION_PREFIX+(ClientData.showQiUseParticles()?"on":"off"))); }
    private Component spiritualSenseQiCurrentsLabel() { return Component.m_237110_(TRANSLATION_PREFIX+"spiritual_sense_qi_currents",Component.m_237115_(TRANSLATION_PREFIX+(ClientData.showSpiritualSenseQiCurrents()?"on":"off"))); }
    private Component droughtDomainLabel(){return Component.m_237110_(TRANSLATION_PREFIX+"drought_zombie_domain",Component.m_237115_(TRANSLATION_PREFIX+(ClientData.droughtZombieDomainEnabled()?"on":"off")));}
    /**
     * Creative flight is offered only at realm index 3 or above.
     */
    private boolean showCreativeFlightOption() { return CultivationLevels.getRealmIndex(ClientData.cultivationData.cultivationLevel()) >= 3; }
    @Override protected void renderMenu(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean showCreativeFlight = showCreativeFlightOption();
        int left = panelX(), top = panelY();
        // Dims the whole screen with a translucent fill before the panel is drawn.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, left, top, panelWidth(), panelHeight());
        drawCenteredFitted(graphics, f_96539_, left + panelWidth() / 2, top + 20, panelWidth() - 150, 0xFF38352E);
        // Clips the row backgrounds to the content band, inset 20 pixels on each side. Rows
        // scrolled out of the band are cut off.
        graphics.m_280588_(left + 20, contentTop(), left + panelWidth() - 20, contentBottom());
        for (int i = 0; i < rowCount(showCreativeFlight); i++) drawSettingRow(graphics, i, showCreativeFlight);
        graphics.m_280618_();
        int viewport = contentHeight();
        int full = contentExtent(showCreativeFlight);
        if (full > viewport) {
            // The bar height is viewport squared over the full extent, with a minimum of 18. The
            // bar then moves in proportion to scroll over the scrollable range.
            int barHeight = Math.max(18, viewport * viewport / full);
            int barY = contentTop() + scroll * (viewport - barHeight) / (full - viewport);
            graphics.m_280509_(left + panelWidth() - 22, barY, left + panelWidth() - 18, barY + barHeight, 0xAA897451);
        }
        if (!status.getString().isEmpty()) drawCenteredFitted(graphics, status, left + panelWidth() / 2, contentBottom() + 3, panelWidth() - 45, 0xCC552222);
        super.renderMenu(graphics, mouseX, mouseY, partialTick);
    }
    private void drawSettingRow(GuiGraphics graphics, int index, boolean showCreativeFlight) {
        int left = panelX();
        int rowTop = rowTop(index, showCreativeFlight);
        // Scales with the panel, with a floor: a 430-wide panel gives 39, and a 280-wide panel
        // gives 25.
        int inset = Math.max(25, panelWidth() / 11);
        int rowHeight = rowVisualHeight(showCreativeFlight);
        graphics.m_280509_(left + inset, rowTop, left + panelWidth() - inset, rowTop + rowHeight, 0x22A89B7D);
        graphics.m_280637_(left + inset, rowTop, panelWidth() - inset * 2, rowHeight, 0x2C897451);
    }
    private void drawCenteredFitted(GuiGraphics graphics, Component text, int centerX, int y, int availableWidth, int color) {
        int textWidth = f_96547_.m_92852_(text);
        if (textWidth <= availableWidth) { graphics.m_280614_(f_96547_, text, centerX - textWidth / 2, y, color, false); return; }
        // When the text is too wide it is shrunk to fit, but never below 0.7. Positions are
        // divided by the scale because drawing happens in scaled space.
        float scale = Math.max(0.7F, availableWidth / (float) textWidth);
        graphics.m_280168_().m_85836_(); graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Example: centerX 200, text width 300, scale 0.8 gives x = 250 - 150 = 100 scaled. That
        // spans 80 to 320 on screen, centred on 200.
        int scaledX = Math.round(centerX / scale - textWidth / 2.0F), scaledY = Math.round(y / scale);
        graphics.m_280614_(f_96547_, text, scaledX, scaledY, color, false);
        graphics.m_280168_().m_85849_();
    }
    private int buttonY(int index, boolean showCreativeFlight) {
        // Centres the button vertically in its row. A 21-pixel row with a 19-pixel button gets a
        // 1-pixel offset.
        return rowTop(index, showCreativeFlight) + (rowVisualHeight(showCreativeFlight) - buttonHeight(showCreativeFlight)) / 2;
    }
    private int rowTop(int index, boolean showCreativeFlight) {
        // Spreads rows evenly, so the first starts at contentTop and the last ends at the extent's
        // bottom. With a 385-high panel and 13 rows, the span is 273 - 21 = 252 and the rows step
        // by 21.
        int span = contentExtent(showCreativeFlight) - rowVisualHeight(showCreativeFlight);
        return contentTop() + (int) Math.round((double) (index * span) / (rowCount(showCreativeFlight) - 1)) - scroll;
    }
    private int buttonHeight(boolean showCreativeFlight) {
        int count = rowCount(showCreativeFlight);
        // Splits the band minus the gaps between rows, clamped to 18..22. For a 272-pixel band and
        // 13 rows, (272 - 24) / 13 = 19. For 14 rows the result is 17, which is raised to 18.
        return Math.min(BUTTON_HEIGHT, Math.max(MIN_BUTTON_HEIGHT, (contentHeight() - ROW_GAP * (count - 1)) / count));
    }
    /**
     * The button plus the 2-pixel gap, capped at 26.
     */
    private int rowVisualHeight(boolean showCreativeFlight) { return Math.min(ROW_HEIGHT, buttonHeight(showCreativeFlight) + ROW_GAP); }
    /**
     * At least the band height. 13 rows of 21 give 273, one pixel more than a 272 band, so only
     * one pixel of scrolling is possible.
     */
    private int contentExtent(boolean showCreativeFlight) { return Math.max(contentHeight(), rowCount(showCreativeFlight) * rowVisualHeight(showCreativeFlight)); }
    /**
     * The scroll step for one wheel notch, never less than 1.
     */
    private int rowPitch(boolean showCreativeFlight) { return Math.max(1, (contentExtent(showCreativeFlight) - rowVisualHeight(showCreativeFlight)) / (rowCount(showCreativeFlight) - 1)); }
    private int rowCount(boolean showCreativeFlight) { return showCreativeFlight ? 14 : 13; }
    /**
     * Kept at least 1 so later divisions by the viewport stay well defined.
     */
    private int contentHeight() { return Math.max(1, contentBottom() - contentTop()); }
    // Content bounds are scaled from the landscape texture, which is 1062 units tall.
    private int contentTop() { return panelY() + Math.round(panelHeight() * CONTENT_TOP_TEXTURE_Y / 1062.0F); }
    /**
     * With a 385-high panel, contentTop is 72 and contentBottom is 344 below panelY, a 272-pixel
     * band.
     */
    private int contentBottom() { return panelY() + Math.round(panelHeight() * CONTENT_BOTTOM_TEXTURE_Y / 1062.0F); }
    private Component aiLabel(){return !RingAiSettingsScreen.hostMayConfigure()?Component.m_237115_("ring.ai.host_only"):Component.m_237110_("ring.ai.toggle",Component.m_237115_(RingAiConfig.get().enabled()?"options.on":"options.off"));}
    private void updateScroll() {
        boolean showCreativeFlight = showCreativeFlightOption();
        // Clamping here lets the End key simply set Integer.MAX_VALUE.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentExtent(showCreativeFlight) - contentHeight()));
        int top = contentTop(), bottom = contentBottom();
        rowWidgets.forEach((widget, baseY) -> {
            widget.m_253211_(baseY - scroll);
            // A widget is shown only if it lies entirely inside the band. Partly covered rows are
            // hidden, not cut.
            widget.f_93624_ = widget.m_252907_() >= top && widget.m_252907_() + widget.m_93694_() <= bottom;
            // A hidden widget loses focus so keyboard input cannot reach it.
            if (!widget.f_93624_ && m_7222_() == widget) m_7522_(null);
        });
    }
    /**
     * Each wheel unit moves the view by one row pitch. A positive dy lowers scroll, moving toward
     * the top.
     */
    @Override public boolean m_6050_(double x, double y, double dy) { scroll -= (int) (dy * rowPitch(showCreativeFlightOption())); updateScroll(); return true; }
    // 266/267 page up/down, 268 home, 269 end.
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (key != 266 && key != 267 && key != 268 && key != 269) return super.m_7933_(key, scan, modifiers);
        // Paging moves by one full band height. Home and End rely on updateScroll to clamp.
        scroll = key == 268 ? 0 : key == 269 ? Integer.MAX_VALUE : scroll + (key == 266 ? -1 : 1) * contentHeight();
        updateScroll(); return true;
    }
    /**
     * Example: a 300-wide window gives max(280, 280) = 280, and wider windows cap at 430.
     */
    private int panelWidth() { return Math.min(PANEL_WIDTH, Math.max(280, f_96543_ - 20)); }
    private int panelHeight() { return Math.min(PANEL_HEIGHT, Math.max(248, f_96544_ - 20)); }
    /**
     * Centres the panel. A window narrower than the 280 minimum gives a negative X.
     */
    private int panelX() { return (f_96543_ - panelWidth()) / 2; }
    private int panelY() { return (f_96544_ - panelHeight()) / 2; }
    /**
     * Left empty. The backdrop comes from the translucent fill at the start of renderMenu.
     */
    @Override public void m_280273_(GuiGraphics graphics) {}
    @Override public boolean m_7043_() { return false; }
}
