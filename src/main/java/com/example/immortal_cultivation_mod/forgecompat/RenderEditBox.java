/*
 * EditBox subclass that adds a text-shadow flag next to the two EditBox constructors.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class RenderEditBox extends EditBox {
    /**
     * Starts true; only setTextShadow changes it.
     */
    private boolean textShadow = true;

    public RenderEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    public RenderEditBox(Font font, int x, int y, int width, int height, EditBox old,
                         Component message) {
        super(font, x, y, width, height, old, message);
    }

    public void setTextShadow(boolean enabled) {
        textShadow = enabled;
    }

    public boolean hasTextShadow() {
        return textShadow;
    }
}
