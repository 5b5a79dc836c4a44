/*
 * Client-side screen for a restriction table. It shows the RestrictionType values that
 * WeaponRestrictionSystem.availableTypes returns for the stack at f_97732_.m_38853_(0), with the
 * first four on the left and the rest on the right. Clicking a sigil changes that type's count in
 * the selected array: left adds and right removes, in steps of 10 while Screen.m_96638_() is true.
 * The total is capped so that f_97732_.progress() plus all selected counts stays at or below 72.
 * refreshButtons runs after each change and on m_181908_, and it decides which of the two
 * overlapping buttons shows: carve, which sends the whole selected array, or evolve.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem.RestrictionType;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class RestrictionTableScreen extends AbstractContainerScreen<RestrictionTableMenu> {
    /**
     * Colours are packed signed ARGB ints used directly as fill and outline colours in the drawing
     * calls below.
     */
    private static final int INK = -13093586, MUTED_INK = -9080989, GOLD = -6587325, GOLD_BRIGHT = -4879810,
            GOLD_DARK = -8758744, JADE = -13541808, JADE_BRIGHT = -11892111,
            PARCHMENT = -571611173, PARCHMENT_ROW = -923669279, PARCHMENT_HOVER = -387522348,
            PARCHMENT_SELECTED = -388570409, PARCHMENT_BORDER = -5594737;
    private static final int LEFT_PANEL_X = 8;
    private static final int RIGHT_PANEL_X = 218;
    private static final int SIDE_PANEL_WIDTH = 134;
    /**
     * Top offsets of the four row slots on each side. Visible index i uses ROW_Y[i] on the left
     * and ROW_Y[i - 4] on the right.
     */
    private static final int[] ROW_Y = { 34, 64, 94, 124 };
    private static final int LEFT_SIGIL_X = 11, RIGHT_SIGIL_X = 323, SIGIL_SIZE = 26, SIGIL_FRAME_SIZE = 28,
            LEFT_COUNT_X = 48, RIGHT_COUNT_X = 311;
    /**
     * Indexed by RestrictionType.ordinal() across every type, not by visible position, so counts
     * stay tied to their type when visibleTypes() changes.
     */
    private final int[] selected = new int[RestrictionType.values().length];
    private CarvedButton carveButton;
    private CarvedButton evolveButton;

    private static ResourceLocation sigil(String name) {
        return new ResourceLocation("immortal_cultivation_mod",
                "textures/gui/restriction/" + name + ".png");
    }
    private ResourceLocation sigilFor(RestrictionType type) {
        // Five types map to texture names that differ from their ids. Every other type uses
        // type.id() directly, so its texture file must be named after its id.
        return sigil(switch (type) {
            case PROTECTION -> "sturdy";
            case FIRE_PROTECTION -> "spirit_devouring";
            case BLAST_PROTECTION -> "armor_breaking";
            case PROJECTILE_PROTECTION -> "sharpness";
            case FEATHER_FALLING -> "swift_flight";
            default -> type.id();
        });
    }
    private List<RestrictionType> visibleTypes() {
        // Recomputed on every call, so the list of rows follows whatever stack is currently at
        // slot 0.
        return WeaponRestrictionSystem.availableTypes(f_97732_.m_38853_(0).m_7993_());
    }
    public RestrictionTableScreen(RestrictionTableMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97726_ = 360;
        f_97727_ = 287;
        f_97730_ = 99;
        // f_97730_ and f_97731_ are the position where m_280003_ draws f_169604_. The x of 99
        // matches the first slot column drawn by renderInventorySlots.
        f_97731_ = 193;
        f_97728_ = f_97729_ = 0;
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // Both buttons share one spot; refreshButtons shows only one of them at a time.
        carveButton = m_142416_(new CarvedButton(f_97735_ + 143, f_97736_ + 129, 74, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.restriction_table.carve"), () ->
                PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundStartCarving(Arrays.stream(selected).boxed().toList()))));
        evolveButton = m_142416_(new CarvedButton(f_97735_ + 143, f_97736_ + 129, 74, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.restriction_table.evolve"), () ->
                PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundEvolve())));
        refreshButtons();
    }

    /**
     * visibleIndex is a position in visibleTypes() and is converted to an ordinal before selected
     * is touched. Out-of-range positions are ignored.
     */
    private void adjust(int visibleIndex, int direction) {
        List<RestrictionType> visible = visibleTypes();
        if (visibleIndex >= visible.size()) return;
        int index = visible.get(visibleIndex).ordinal();
        int amount = Screen.m_96638_() ? 10 : 1;
        // Decreases clamp at zero. For example, a count of 3 with shift held becomes 0, not -7.
        if (direction < 0) selected[index] = Math.max(0, selected[index] - amount);
        else {
            // Never select more layers than the 72-layer limit leaves room for.
            int extra = Math.max(0, 72 - f_97732_.progress() - selectedTotal());
            // Example: with progress 60, a selected total of 5 and shift held, extra is max(0, 72
            // - 60 - 5) = 7, so the count rises by 7 instead of 10. Once the cap is reached, extra
            // is 0 and clicks do nothing.
            selected[index] += Math.min(amount, extra);
        }
        refreshButtons();
    }
    private int selectedTotal() { return Arrays.stream(selected).sum(); }
    private void refreshButtons() {
        // Clears counts for types that canApply rejects for the current stack, so a selection made
        // for one item is not sent for another.
        for (RestrictionType t : RestrictionType.values()) if (!WeaponRestrictionSystem.canApply(f_97732_.m_38853_(0).m_7993_(), t)) selected[t.ordinal()] = 0;
        if (carveButton != null) {
            carveButton.f_93624_ = f_97732_.progress() < 72;
            // Carve is enabled only when f_97732_.active() is false, the slot 0 stack is not
            // empty, and the selection total is between 1 and the layers still free below 72. It
            // is shown only while progress is under 72.
            carveButton.f_93623_ = !f_97732_.active() && !f_97732_.m_38853_(0).m_7993_().m_41619_()
                    && selectedTotal() > 0 && selectedTotal() <= 72 - f_97732_.progress();
        }
        if (evolveButton != null) {
            // Evolve replaces carve once progress reaches 72, and only while tier() is below 7.
            // Its enabled state also requires it to be visible.
            evolveButton.f_93624_ = f_97732_.progress() >= 72 && f_97732_.tier() < 7;
            evolveButton.f_93623_ = evolveButton.f_93624_ && !f_97732_.active() && !f_97732_.m_38853_(0).m_7993_().m_41619_();
        }
    }
    @Override protected void m_181908_() {
        super.m_181908_();
        // Once progress reaches 72 there is no room left, so any pending counts are dropped before
        // the buttons are refreshed.
        if (f_97732_.progress() >= 72 && selectedTotal() > 0) Arrays.fill(selected, 0);
        refreshButtons();
    }
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Sigil clicks are ignored while f_97732_.active() is true. Button 0 maps to +1 and button
        // 1 to -1, and a handled click returns true so super does not also process it.
        if (!f_97732_.active() && (button == 0 || button == 1)) {
            for (int i = 0; i < visibleTypes().size(); i++) {
                if (isOverSigil(i, mouseX, mouseY)) { adjust(i, button == 0 ? 1 : -1); return true; }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        CultivationGuiTextures.drawLandscape(g, x, y, f_97726_, f_97727_);

        // Rows are drawn before the centre tablet and the inventory card, so those later fills
        // paint over any overlap.
        for (int i = 0; i < visibleTypes().size(); i++) renderRestrictionRow(g, i, mx, my);
        renderCoreRow(g, mx, my);

        // Center tablet with its framed inner panel.
        g.m_280509_(x + 146, y + 32, x + 214, y + 153, PARCHMENT);
        g.m_280637_(x + 146, y + 32, 68, 121, PARCHMENT_BORDER);
        g.m_280509_(x + 150, y + 54, x + 210, y + 96, -1193482790);
        g.m_280637_(x + 150, y + 54, 60, 42, JADE);
        g.m_280509_(x + 171 - 1, y + 63 - 1, x + 171 + 17, y + 63 + 17, -2304311);
        g.m_280637_(x + 171 - 2, y + 63 - 2, 20, 20, GOLD);

        // Backing card behind the player inventory slots.
        int dockX = x + 99 - 5, dockY = y + 205 - 17;
        g.m_280509_(dockX, dockY, dockX + 172, dockY + 96, PARCHMENT);
        g.m_280637_(dockX, dockY, 172, 96, GOLD_DARK);
        renderInventorySlots(g, x, y);
    }
    private void renderRestrictionRow(GuiGraphics g, int i, int mx, int my) {
        // Visible positions 0 to 3 go to the left panel, and later ones go to the right panel with
        // their row index reduced by 4.
        int side = i < 4 ? 0 : 1, index = i < 4 ? i : i - 4;
        int panelX = side == 0 ? LEFT_PANEL_X : RIGHT_PANEL_X;
        int sigilX = side == 0 ? LEFT_SIGIL_X : RIGHT_SIGIL_X;
        int rowY = ROW_Y[index];
        boolean over = isOverSigil(i, mx, my);
        boolean has = selected[visibleTypes().get(i).ordinal()] > 0;
        // A row that has a count keeps the selected background even when hovered, while the border
        // prefers the hover colour.
        int bg = has ? PARCHMENT_SELECTED : over ? PARCHMENT_HOVER : PARCHMENT_ROW;
        int border = over ? GOLD_BRIGHT : has ? JADE_BRIGHT : PARCHMENT_BORDER;
        g.m_280509_(f_97735_ + panelX, f_97736_ + rowY, f_97735_ + panelX + SIDE_PANEL_WIDTH, f_97736_ + rowY + SIGIL_FRAME_SIZE, bg);
        g.m_280637_(f_97735_ + panelX, f_97736_ + rowY, SIDE_PANEL_WIDTH, SIGIL_FRAME_SIZE, border);

        int sigilY = rowY;
        g.m_280509_(f_97735_ + sigilX - 1, f_97736_ + sigilY, f_97735_ + sigilX + SIGIL_SIZE + 1,
                f_97736_ + sigilY + SIGIL_FRAME_SIZE, bg);
        g.m_280637_(f_97735_ + sigilX - 1, f_97736_ + sigilY, SIGIL_FRAME_SIZE, SIGIL_FRAME_SIZE, border);
        // The tint set here applies to the sigil texture only. It is reset to 1,1,1,1 right after
        // the texture draw so later draws are not tinted.
        g.m_280246_(0.19f, 0.35f, 0.31f, 1f);
        // The full 128x128 texture is drawn into a 26x26 area, offset down by 1 so it sits inside
        // the 28-pixel frame.
        g.m_280411_(sigilFor(visibleTypes().get(i)), f_97735_ + sigilX, f_97736_ + sigilY + 1,
                SIGIL_SIZE, SIGIL_SIZE, 0, 0, 128, 128, 128, 128);
        g.m_280246_(1f, 1f, 1f, 1f);
        // Dim the row while carving is in progress.
        if (f_97732_.active()) g.m_280509_(f_97735_ + panelX, f_97736_ + rowY, f_97735_ + panelX + SIDE_PANEL_WIDTH, f_97736_ + rowY + SIGIL_FRAME_SIZE, 1436194444);
    }
    private void renderCoreRow(GuiGraphics g, int mx, int my) {
        // The core row reuses the bottom right row slot and shows the combined layer count drawn
        // in m_280003_.
        int rowY = ROW_Y[3];
        boolean over = isOverCore(mx, my);
        int border = over ? GOLD_BRIGHT : PARCHMENT_BORDER;
        g.m_280509_(f_97735_ + RIGHT_PANEL_X, f_97736_ + rowY, f_97735_ + RIGHT_PANEL_X + SIDE_PANEL_WIDTH, f_97736_ + rowY + SIGIL_FRAME_SIZE, PARCHMENT_ROW);
        g.m_280637_(f_97735_ + RIGHT_PANEL_X, f_97736_ + rowY, SIDE_PANEL_WIDTH, SIGIL_FRAME_SIZE, border);
    }

    private void renderInventorySlots(GuiGraphics g, int x, int y) {
        // Three rows of nine slot frames on an 18-pixel grid starting at (99, 205), then a
        // separate row of nine at y 263.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            renderSlotFrame(g, x + 99 + col * 18, y + 205 + row * 18);
        for (int col = 0; col < 9; col++) renderSlotFrame(g, x + 99 + col * 18, y + 263);
    }
    private void renderSlotFrame(GuiGraphics g, int sx, int sy) {
        g.m_280509_(sx - 1, sy - 1, sx + 17, sy + 17, -6318200);
        g.m_280509_(sx, sy, sx + 16, sy + 16, -1712173);
        g.m_280637_(sx - 1, sy - 1, 18, 18, -8488851);
    }

    @Override protected void m_280003_(GuiGraphics g, int mx, int my) {
        g.m_280614_(f_96547_, f_96539_, (f_97726_ - f_96547_.m_92852_(f_96539_)) / 2, 14, -13882844, false);
        Component tier = Component.m_237115_("weapon_tier.immortal_cultivation_mod." + f_97732_.tier());
        // The tier translation key is built from the raw tier() number, so each tier value needs
        // its own key.
        drawCenteredText(g, tier, f_97726_ / 2, 38, GOLD_DARK);
        drawCenteredText(g, Component.m_237110_("screen.immortal_cultivation_mod.restriction_table.progress", f_97732_.progress()),
                f_97726_ / 2, 105, INK);

        List<RestrictionType> visible = visibleTypes();
        for (int i = 0; i < visible.size(); i++) {
            boolean left = i < 4;
            int index = left ? i : i - 4;
            int count = selected[visible.get(i).ordinal()];
            Component name = Component.m_237115_("screen.immortal_cultivation_mod.restriction_table.short."
                    + visible.get(i).id());
            int nameX = left ? 61 : 221;
            // Name and count colours switch to the muted colour when a type's count is zero.
            drawFittedText(g, name, nameX, ROW_Y[index] + 10, 78, count > 0 ? INK : MUTED_INK);
            int countX = left ? LEFT_COUNT_X : RIGHT_COUNT_X;
            drawCenteredText(g, Component.m_237113_(Integer.toString(count)), countX, ROW_Y[index] + 10, count > 0 ? JADE : MUTED_INK);
        }
        Component coreLabel = Component.m_237115_("screen.immortal_cultivation_mod.restriction_table.total_layers");
        drawFittedText(g, coreLabel, 238, ROW_Y[3] + 10, 58, MUTED_INK);
        // Shows the layers already carved plus those pending in selected. The tooltip at the core
        // row uses the same sum.
        drawCenteredText(g, Component.m_237113_(Integer.toString(f_97732_.progress() + selectedTotal())),
                320, ROW_Y[3] + 10, JADE);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, -11846615, false);
    }
    private void drawCenteredText(GuiGraphics g, Component text, int centerX, int y, int color) {
        g.m_280614_(f_96547_, text, centerX - f_96547_.m_92852_(text) / 2, y, color, false);
    }
    private void drawFittedText(GuiGraphics g, Component text, int x, int y, int maxWidth, int color) {
        int width = f_96547_.m_92852_(text);
        if (width <= maxWidth) {
            g.m_280614_(f_96547_, text, x, y, color, false);
            return;
        }
        // Shrink overly wide text, but not below 55% scale.
        float scale = Math.max(0.55f, (float) maxWidth / width);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        // The pose is scaled, so coordinates are divided by the scale to land at the intended
        // spot. For example, x 61 at a scale of 0.65 becomes round(93.85) = 94.
        g.m_280614_(f_96547_, text, Math.round(x / scale), Math.round(y / scale), color, false);
        // Pops the pose pushed above so the scaling does not leak into later text.
        g.m_280168_().m_85849_();
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        super.m_88315_(g, mx, my, pt);
        // Only the first hovered row shows a tooltip, and the loop stops there.
        for (int i = 0; i < visibleTypes().size(); i++) if (isOverRow(i, mx, my)) {
            RestrictionType type = visibleTypes().get(i);
            g.m_280245_(f_96547_, List.of(
                    Component.m_237115_("restriction.immortal_cultivation_mod." + type.id()).m_7532_(),
                    Component.m_237115_("restriction.immortal_cultivation_mod." + type.id() + ".description").m_7532_(),
                    Component.m_237115_("screen.immortal_cultivation_mod.restriction_table.click_hint").m_7532_()), mx, my);
            break;
        }
        if (isOverCore(mx, my)) g.m_280557_(f_96547_, Component.m_237110_(
                "screen.immortal_cultivation_mod.restriction_table.layer_status", f_97732_.progress() + selectedTotal()), mx, my);
        m_280072_(g, mx, my);
    }
    private boolean isOverSigil(int i, double mx, double my) {
        int row = i < 4 ? i : i - 4;
        // The hit box starts one pixel left of the sigil, matching the 28-pixel frame drawn in
        // renderRestrictionRow. Edges are half-open.
        int x = f_97735_ + (i < 4 ? LEFT_SIGIL_X - 1 : RIGHT_SIGIL_X - 1), y = f_97736_ + ROW_Y[row];
        return mx >= x && mx < x + SIGIL_FRAME_SIZE && my >= y && my < y + SIGIL_FRAME_SIZE;
    }
    private boolean isOverRow(int i, double mx, double my) {
        int row = i < 4 ? i : i - 4;
        int x = f_97735_ + (i < 4 ? LEFT_PANEL_X : RIGHT_PANEL_X), y = f_97736_ + ROW_Y[row];
        return mx >= x && mx < x + SIDE_PANEL_WIDTH && my >= y && my < y + SIGIL_FRAME_SIZE;
    }
    private boolean isOverCore(double mx, double my) {
        int x = f_97735_ + RIGHT_PANEL_X, y = f_97736_ + ROW_Y[3];
        return mx >= x && mx < x + SIDE_PANEL_WIDTH && my >= y && my < y + SIGIL_FRAME_SIZE;
    }

    /**
     * A button whose press runs the given Runnable. It draws through CultivationGuiTextures using
     * the f_93623_ flag that refreshButtons sets, so disabled buttons render differently.
     */
    private static final class CarvedButton extends AbstractButton {
        private final Runnable action;
        private CarvedButton(int x, int y, int width, int height, Component message, Runnable action) {
            super(x, y, width, height, message);
            this.action = action;
        }
        @Override public void m_5691_() { action.run(); }
        @Override protected void m_87963_(GuiGraphics graphics, int mx, int my, float pt) {
            CultivationGuiTextures.drawButton(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_, m_198029_());
            CultivationGuiTextures.drawButtonText(graphics, m_6035_(), m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_);
        }
        @Override protected void m_168797_(NarrationElementOutput output) { m_168802_(output); }
    }

}
