// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyboardHandler (not the real class).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** Keyboard input as the player makes it: keys reach the open screen or the key mappings. */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key press (action 1), repeat (2) or release (0). */
    public void m_90893_(long window, int keyCode, int scanCode, int action, int modifiers) {
        InputConstants.setKeyHeld(keyCode, action != 0);
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
        if (minecraft.f_91080_ != null) {
            if (action != 0) {
                minecraft.f_91080_.m_7933_(keyCode, scanCode, modifiers);
            } else {
                minecraft.f_91080_.m_7920_(keyCode, scanCode, modifiers);
            }
            if (action == 0) {
                KeyMapping.m_90837_(key, false);
            }
            return;
        }
        KeyMapping.m_90837_(key, action != 0);
    }

    /** A typed character, sent to the open screen. */
    public void m_90889_(long window, int codePoint, int modifiers) {
        // Minecraft sends a code point past U+FFFF as two surrogates; this stub drops it.
        if (minecraft.f_91080_ != null && Character.isBmpCodePoint(codePoint)) {
            minecraft.f_91080_.m_5534_((char) codePoint, modifiers);
        }
    }

    public String m_90876_() {
        return clipboard;
    }

    public void m_90911_(String text) {
        this.clipboard = text;
    }
}
