package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for choice screens that have to be answered before they can close.
 */
public abstract class EnlightenmentSelectionScreen extends Screen {
    protected EnlightenmentSelectionScreen(Component title) {
        super(title);
    }

    @Override
    public final boolean m_6913_() {
        return false;
    }

    @Override
    public final void m_7379_() {
        // Does nothing, so the screen cannot be dismissed this way.
    }
}
