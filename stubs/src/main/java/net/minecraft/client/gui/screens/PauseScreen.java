// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.PauseScreen (not the real class).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    /**
     * Adds no buttons, where the game's pause screen builds its menu.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean m_294127_() {
        return showPauseMenu;
    }
}
