/*
 * Builds the client view of the debug weapon editor. Init lays out the stats tab, tier, repair and
 * per-restriction-type layer buttons. Each button only sends an Edit packet carrying the menu's
 * f_38840_ value, an action code, a restriction index and a signed amount. Nothing is changed
 * locally: the screen rereads f_97732_.weapon() on every tick to enable or disable buttons, and on
 * every background draw to show tier, durability and layer counts. An edit therefore shows once
 * the slot's stack changes. The order of layerButtons must follow RestrictionType.values(),
 * because updateButtons finds each type's pair by index.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.network.DebugWeaponEditorPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Debug tab for the weapon in the editor slot: tier up or down, restriction layers per type (shift
 * for ten at a time), full repair, and a way back to the stat editor. Every change is sent to the
 * server as an edit of this menu.
 */
public class DebugWeaponEditorScreen extends AbstractContainerScreen<DebugWeaponEditorMenu> {
    /**
     * Only this integer names the action inside the Edit payload, so the four codes must stay
     * distinct.
     */
    private static final int ACTION_TIER = 0;
    private static final int ACTION_LAYERS = 1;
    private static final int ACTION_REPAIR = 2;
    private static final int ACTION_OPEN_STATS = 3;
    /**
     * Restriction row i sits at ROWS_TOP + i * ROW_HEIGHT below the top, so row 2 is at 60 + 28 =
     * 88. BUTTON_X is the x offset of every minus button, and each plus button sits 16 pixels
     * further right.
     */
    private static final int ROWS_TOP = 60;
    private static final int ROW_HEIGHT = 14;
    private static final int BUTTON_X = 206;

    /**
     * Holds two entries per restriction type in values() order: the minus button at index 2i and
     * the plus button at 2i + 1.
     */
    private final List<CultivationGuiButton> layerButtons = new ArrayList<>();
    private CultivationGuiButton tierDown;
    private CultivationGuiButton tierUp;
    private CultivationGuiButton repair;

    public DebugWeaponEditorScreen(DebugWeaponEditorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The background fill and outline take their size from these two values, and 322 leaves
        // room for the inventory frames drawn down to y 315.
        f_97726_ = 256;
        f_97727_ = 322;
        // This is where m_280003_ draws the f_169604_ text, ten pixels above the frame that starts
        // at y 237.
        f_97730_ = 79;
        f_97731_ = 227;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Clearing first keeps index 2i pointing at this run's buttons if init runs again.
        layerButtons.clear();
        // The tab button's x is left + 256 - 58, so its 52-pixel width ends 6 pixels inside the
        // right edge.
        m_142416_(new CultivationGuiButton(f_97735_ + f_97726_ - 58, f_97736_ + 4, 52, 14,
                Component.m_237115_("screen.immortal_cultivation_mod.debug_tab_stats"), () -> send(ACTION_OPEN_STATS, 0, 0)));
        tierDown = m_142416_(new CultivationGuiButton(f_97735_ + BUTTON_X, f_97736_ + 22, 14, 12,
                Component.m_237113_("-"), () -> send(ACTION_TIER, 0, -1)));
        tierUp = m_142416_(new CultivationGuiButton(f_97735_ + BUTTON_X + 16, f_97736_ + 22, 14, 12,
                Component.m_237113_("+"), () -> send(ACTION_TIER, 0, 1)));
        // The value is read when the button is pressed, not when it is created. It is the stack's
        // m_41776_ value, raised to at least 1: a weapon reporting 250 sends 250, and one
        // reporting 0 sends 1.
        repair = m_142416_(new CultivationGuiButton(f_97735_ + BUTTON_X - 40, f_97736_ + 38, 70, 14,
                Component.m_237115_("screen.immortal_cultivation_mod.debug_weapon.repair"),
                () -> send(ACTION_REPAIR, 0, Math.max(1, f_97732_.weapon().m_41776_()))));
        WeaponRestrictionSystem.RestrictionType[] types = WeaponRestrictionSystem.RestrictionType.values();
        for (int i = 0; i < types.length; i++) {
            // Copied into a per-iteration local so each lambda captures its own type index.
            int type = i;
            int y = f_97736_ + ROWS_TOP + i * ROW_HEIGHT;
            // step() is evaluated at click time, so each press sends -1 or -10 depending on the
            // modifier state at that moment.
            layerButtons.add(m_142416_(new CultivationGuiButton(f_97735_ + BUTTON_X, y, 14, 12,
                    Component.m_237113_("-"), () -> send(ACTION_LAYERS, type, -step()))));
            layerButtons.add(m_142416_(new CultivationGuiButton(f_97735_ + BUTTON_X + 16, y, 14, 12,
                    Component.m_237113_("+"), () -> send(ACTION_LAYERS, type, step()))));
        }
        // Sets the enabled states right away, so the buttons are correct before the first tick
        // runs.
        updateButtons();
    }

    private static int step() {
        return m_96638_() ? 10 : 1;
    }

    private void send(int action, int restriction, int value) {
        // Every edit is tagged with the menu's f_38840_ value; the screen applies nothing itself
        // and waits for the slot to change.
        PacketDistributor.sendToServer(new DebugWeaponEditorPayloads.Edit(f_97732_.f_38840_, action, restriction, value));
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The weapon in the slot can change at any moment, so the button states are recomputed
        // every tick rather than only at init.
        updateButtons();
    }

    /** Buttons only work on a weapon in the slot, and layer buttons only for types the weapon can take. */
    private void updateButtons() {
        ItemStack weapon = f_97732_.weapon();
        boolean isWeapon = WeaponRestrictionSystem.isWeapon(weapon);
        // Tier minus is enabled only above 0 and tier plus only below MAX_TIER, so the screen
        // never requests a tier outside that range.
        tierDown.f_93623_ = isWeapon && WeaponRestrictionSystem.tier(weapon) > 0;
        tierUp.f_93623_ = isWeapon && WeaponRestrictionSystem.tier(weapon) < WeaponRestrictionSystem.MAX_TIER;
        // Repair needs a damageable stack that already carries some damage; an undamaged weapon
        // leaves it disabled.
        repair.f_93623_ = isWeapon && weapon.m_41763_() && weapon.m_41773_() > 0;
        WeaponRestrictionSystem.RestrictionType[] types = WeaponRestrictionSystem.RestrictionType.values();
        for (int i = 0; i < types.length; i++) {
            boolean applies = isWeapon && WeaponRestrictionSystem.canApply(weapon, types[i]);
            // Minus also needs at least one layer, so this screen never asks for a count below
            // zero. Plus only needs the type to apply.
            layerButtons.get(i * 2).f_93623_ = applies && WeaponRestrictionSystem.count(weapon, types[i]) > 0;
            layerButtons.get(i * 2 + 1).f_93623_ = applies;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = f_97735_;
        int top = f_97736_;
        // The fill is drawn first and the outline over it, both sized by the values set in the
        // constructor.
        graphics.m_280509_(left, top, left + f_97726_, top + f_97727_, 0xF0202226);
        graphics.m_280637_(left, top, f_97726_, f_97727_, 0xFF6B6F78);
        // Frames for the weapon slot and the player inventory.
        graphics.m_280509_(left + 13, top + 60, left + 31, top + 78, 0xFF0E0F12);
        graphics.m_280509_(left + 78, top + 237, left + 241, top + 292, 0xFF0E0F12);
        graphics.m_280509_(left + 78, top + 297, left + 241, top + 315, 0xFF0E0F12);

        ItemStack weapon = f_97732_.weapon();
        // With no weapon, only the empty message is drawn; the name, tier, durability and
        // restriction rows are all skipped.
        if (!WeaponRestrictionSystem.isWeapon(weapon)) {
            graphics.m_280056_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.debug_weapon.empty").getString(),
                    left + 40, top + 24, 0xFFAAAAAA, false);
            return;
        }
        graphics.m_280056_(f_96547_, weapon.m_41786_().getString(), left + 40, top + 10, 0xFFFFFFFF, false);
        graphics.m_280056_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.debug_weapon.tier",
                WeaponRestrictionSystem.tier(weapon), WeaponRestrictionSystem.tierProgress(weapon)).getString(),
                left + 40, top + 24, 0xFFE0C070, false);
        if (weapon.m_41763_()) {
            // Shown as remaining over maximum: a maximum of 250 with 40 damage prints "210/250".
            graphics.m_280056_(f_96547_, (weapon.m_41776_() - weapon.m_41773_()) + "/" + weapon.m_41776_(),
                    left + 40, top + 41, 0xFFB0B0B0, false);
        }
        WeaponRestrictionSystem.RestrictionType[] types = WeaponRestrictionSystem.RestrictionType.values();
        for (int i = 0; i < types.length; i++) {
            // Every type gets a row, greyed out when it cannot apply, which matches its disabled
            // buttons.
            boolean applies = WeaponRestrictionSystem.canApply(weapon, types[i]);
            String line = Component.m_237115_("restriction.immortal_cultivation_mod." + types[i].id()).getString()
                    + ": " + WeaponRestrictionSystem.count(weapon, types[i]);
            // The +2 offset lines the text up with the 12-pixel buttons placed at the same row y.
            graphics.m_280056_(f_96547_, line, left + 40, top + ROWS_TOP + 2 + i * ROW_HEIGHT,
                    applies ? 0xFFE0E0E0 : 0xFF606060, false);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Unlike the background method, these positions carry no left or top offset.
        graphics.m_280056_(f_96547_, f_96539_.getString(), 8, 6, 0xFFFFFFFF, false);
        graphics.m_280056_(f_96547_, f_169604_.getString(), f_97730_, f_97731_, 0xFFC0C0C0, false);
    }
}
