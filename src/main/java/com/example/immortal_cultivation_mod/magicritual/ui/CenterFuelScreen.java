/*
 * Screen for a center menu. rebuild lays out all widgets again from the menu's current state, and
 * it runs on init, on each tab switch, and from containerTick whenever a list revision or the
 * enabled flag no longer matches what the widgets were built from. Buttons send settings payloads.
 * Some also change the menu's local fields first; the server checks and echoes everything.
 * renderLabels draws the status lines straight from the menu's fields each frame.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterType;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundCenterSettingsPayload;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen of a magic center: fuel and status on the main tab, the flag octagon on the second, the
 * teleport destinations on the third. Every change is sent to the server as a settings payload;
 * the values shown come back through the menu's data slots and list payloads.
 */
public class CenterFuelScreen extends AbstractContainerScreen<CenterFuelMenu> {
    /**
     * Vertical spacing in pixels between status lines.
     */
    private static final int LINE = 11;
    private EditBox nameInput;
    /**
     * Revisions the current widgets were built from; containerTick compares them with the menu's.
     */
    private int shownAccessRevision = -1;
    private int shownTeleportRevision = -1;
    /**
     * The enabled state that the current enable/disable label shows.
     */
    private boolean shownEnabled;

    public CenterFuelScreen(CenterFuelMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The size is set before init runs, so the screen's centered left and top positions use
        // it.
        this.f_97726_ = CenterFuelMenu.GUI_WIDTH;
        this.f_97727_ = CenterFuelMenu.GUI_HEIGHT;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // rebuild runs after super.init, because it places widgets from the left and top positions
        // init computes.
        rebuild();
    }

    private void rebuild() {
        // All widgets are cleared first, so repeated rebuilds don't stack duplicates; the typed
        // name survives through the previous value kept below.
        this.m_169413_();
        shownEnabled = this.f_97732_.displayedEnabled();
        int x = this.f_97735_ + 14;
        int y = this.f_97736_ + 40;
        button(x, y, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.tab_main"), () -> tab(false, false));
        button(x + 62, y, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.tab_flags"), () -> tab(true, false));
        button(x + 124, y, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.tab_teleport"), () -> tab(false, true));
        // A player without control rights sees only the tab buttons and the status text.
        if (!this.f_97732_.canControlCenter()) {
            return;
        }
        int controlsY = y + 24;
        // The click sends the opposite of the displayed state but changes nothing locally; the
        // label changes once the data slot reports the new state and containerTick rebuilds.
        button(x, controlsY, 90, Component.m_237115_(this.f_97732_.displayedEnabled()
                ? "gui.immortal_cultivation_mod.center.disable" : "gui.immortal_cultivation_mod.center.enable"),
                () -> send("enabled", String.valueOf(!this.f_97732_.displayedEnabled())));
        // The radius moves in steps of 2; changeRadius clamps the result to 3..303.
        button(x, controlsY + 20, 20, Component.m_237113_("-"),
                () -> changeRadius(-2));
        button(x + 70, controlsY + 20, 20, Component.m_237113_("+"),
                () -> changeRadius(2));
        button(x, controlsY + 40, 90, Component.m_237115_(this.f_97732_.particlesEnabled
                ? "gui.immortal_cultivation_mod.center.particles_off" : "gui.immortal_cultivation_mod.center.particles_on"),
                () -> {
                    // This toggle is flipped in the menu before sending, but its label is only
                    // redrawn on the next rebuild.
                    this.f_97732_.particlesEnabled = !this.f_97732_.particlesEnabled;
                    send("particles", String.valueOf(this.f_97732_.particlesEnabled));
                });
        // An unknown type id gives a blank type. Its behavior decides which mob toggles appear,
        // the same check the server makes before applying them.
        MagicCenterType type = MagicCenterTypeRegistry.getOrBlank(this.f_97732_.centerTypeId);
        if (type.behavior().supportsHostileMobSetting()) {
            button(x, controlsY + 60, 90, Component.m_237115_(this.f_97732_.allowHostileMobs
                    ? "gui.immortal_cultivation_mod.center.hostile_on" : "gui.immortal_cultivation_mod.center.hostile_off"),
                    () -> {
                        this.f_97732_.allowHostileMobs = !this.f_97732_.allowHostileMobs;
                        send("allow_hostile", String.valueOf(this.f_97732_.allowHostileMobs));
                    });
        }
        if (type.behavior().supportsPassiveMobSetting()) {
            button(x, controlsY + 80, 90, Component.m_237115_(this.f_97732_.allowPassiveMobs
                    ? "gui.immortal_cultivation_mod.center.passive_on" : "gui.immortal_cultivation_mod.center.passive_off"),
                    () -> {
                        this.f_97732_.allowPassiveMobs = !this.f_97732_.allowPassiveMobs;
                        send("allow_passive", String.valueOf(this.f_97732_.allowPassiveMobs));
                    });
        }
        // Text already typed is carried into the new box, because clearing the widgets dropped the
        // old one.
        String previous = nameInput == null ? "" : nameInput.m_94155_();
        nameInput = new EditBox(this.f_96547_, x, controlsY + 104, 110, 16, Component.m_237115_("gui.immortal_cultivation_mod.center.player_name"));
        // Names and teleport codes (38 characters) up to the 64 that sendInput takes.
        nameInput.m_94199_(64);
        nameInput.m_94144_(previous);
        this.m_142416_(nameInput);
        int listX = x + 114;
        button(listX, controlsY + 102, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.name"), () -> sendInput("name"));
        button(listX, controlsY + 122, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.blacklist_add"), () -> sendInput("blacklist_add"));
        button(listX + 62, controlsY + 122, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.blacklist_remove"), () -> sendInput("blacklist_remove"));
        // These buttons appear only with manage rights; the server checks those rights again.
        if (this.f_97732_.canManageControllers()) {
            button(listX, controlsY + 142, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.controller_add"), () -> sendInput("controller_add"));
            button(listX + 62, controlsY + 142, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.controller_remove"), () -> sendInput("controller_remove"));
        }
        if (this.f_97732_.isTeleportTabActive()) {
            button(listX, controlsY + 162, 60, Component.m_237115_("gui.immortal_cultivation_mod.center.teleport_add"), () -> sendInput("teleport_add"));
            int row = 0;
            // Loops over a copy of the menu's destination list, showing at most six rows. Each
            // row's buttons send the destination's code, not its label.
            for (TeleportDestinationInfo destination : List.copyOf(this.f_97732_.teleportDestinations)) {
                // Rows are 20 pixels apart from controlsY, so the third row sits at controlsY +
                // 40.
                int rowY = controlsY + row * 20;
                button(x + 200, rowY, 120, Component.m_237113_(destination.label()),
                        () -> send("teleport_select", destination.code()));
                button(x + 322, rowY, 20, Component.m_237113_("x"),
                        () -> send("teleport_remove", destination.code()));
                if (++row >= 6) {
                    break;
                }
            }
        }
    }

    private void button(int x, int y, int width, Component label, Runnable action) {
        this.m_142416_(new MagicRitualGuiStyle.RitualButton(x, y, width, 18, label, button -> action.run()));
    }

    private void tab(boolean octagon, boolean teleport) {
        this.f_97732_.setOctagonTabActive(octagon);
        this.f_97732_.setTeleportTabActive(teleport);
        // Opening the flag tab also sends the dao guidance action "open_flag_gui".
        if (octagon) {
            PacketDistributor.sendToServer(new DaoGuidancePayloads.ServerboundDaoGuidanceActionPayload("open_flag_gui"));
        }
        // Rebuilding shows the controls of the newly chosen tab.
        rebuild();
    }

    private void changeRadius(int step) {
        // Example: a displayed 303 plus 2 stays 303, and 3 minus 2 stays 3. The shown value
        // changes at once, before the server answers.
        int radius = Math.max(3, Math.min(303, this.f_97732_.displayedRadius() + step));
        this.f_97732_.setDisplayedRadius(radius);
        send("radius", String.valueOf(radius));
    }

    private void sendInput(String action) {
        // Empty input and input over 64 characters are never sent.
        String value = nameInput == null ? "" : nameInput.m_94155_().strip();
        if (!value.isEmpty() && value.length() <= 64) {
            send(action, value);
        }
    }

    private void send(String action, String value) {
        // Each payload carries the menu's center position, which the server compares with the
        // player's open menu.
        PacketDistributor.sendToServer(new ServerboundCenterSettingsPayload(this.f_97732_.centerPos, action, value));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the name box has focus it takes the keys; Escape still closes the screen.
        if (keyCode != 256 && nameInput != null
                && (nameInput.m_7933_(keyCode, scanCode, modifiers) || nameInput.m_94204_())) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // List payloads replace the menu's lists; the buttons built from them are then rebuilt.
        // A toggle comes back through the data slots; the enable/disable label follows it.
        if (shownAccessRevision != this.f_97732_.accessRevision() || shownTeleportRevision != this.f_97732_.teleportRevision()
                || shownEnabled != this.f_97732_.displayedEnabled()) {
            shownAccessRevision = this.f_97732_.accessRevision();
            shownTeleportRevision = this.f_97732_.teleportRevision();
            // rebuild also stores the new enabled state, so the check above goes quiet until
            // something changes again.
            rebuild();
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The background is only the window frame; all text is drawn in renderLabels.
        MagicRitualGuiStyle.drawWindow(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the window's top-left corner.
        MagicCenterType type = MagicCenterTypeRegistry.getOrBlank(this.f_97732_.centerTypeId);
        int x = 14;
        int y = 16;
        graphics.m_280614_(this.f_96547_, Component.m_237115_(type.translationKey()), x, y, MagicRitualGuiStyle.TEXT_COLOR, false);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.radius", this.f_97732_.displayedRadius()));
        lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.energy", this.f_97732_.displayedEnergy()));
        lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.cost", this.f_97732_.displayedFuelCost()));
        lines.add(Component.m_237115_(this.f_97732_.displayedActive()
                ? "gui.immortal_cultivation_mod.center.active" : "gui.immortal_cultivation_mod.center.inactive"));
        lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.circles", this.f_97732_.displayedAttackCircles(),
                this.f_97732_.displayedDefenseCircles(), this.f_97732_.displayedRegenerationCircles()));
        lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.owner", this.f_97732_.ownerLabel));
        if (MagicCenterTypeRegistry.FORCEFIELD.equals(type.id())) {
            // The barrier health is cut to an int, so 12.9 shows as 12.
            lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.barrier", (int) this.f_97732_.displayedBarrierHealth()));
        }
        if (MagicCenterTypeRegistry.TELEPORT.equals(type.id())) {
            lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.teleport_code", this.f_97732_.teleportCode));
            lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.teleport_target", this.f_97732_.teleportDestinationLabel));
        }
        lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.blacklist", String.join(", ", this.f_97732_.blacklistedPlayers)));
        lines.add(Component.m_237110_("gui.immortal_cultivation_mod.center.controllers", String.join(", ", this.f_97732_.controllerPlayers)));
        // Lines are drawn at lineY - 100, so the first sits at y 70 and each next one 11 pixels
        // lower (81, 92, ...), all at x 118.
        int lineY = 170;
        for (Component line : lines) {
            graphics.m_280614_(this.f_96547_, line, 118, lineY - 100, MagicRitualGuiStyle.TEXT_COLOR, false);
            lineY += LINE;
        }
    }
}
