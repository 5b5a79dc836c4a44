/*
 * Clickable button that runs the Runnable given at construction when pressed and draws itself with
 * the shared button texture and caption helpers in CultivationGuiTextures, with an optional
 * caption scale.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class CultivationGuiButton extends AbstractButton {
    private final Runnable action;
    private float textScale = 1.0F;

    public CultivationGuiButton(int x, int y, int width, int height, Component message, Runnable action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    @Override
    public void m_5691_() {
        this.action.run();
    }

    /**
     * Returns this so it can be chained after construction; 1.0 keeps the default caption fitting,
     * and any other value goes to drawButtonText as preferredScale, which still shrinks the
     * caption to fit.
     */
    public CultivationGuiButton setTextScale(float scale) {
        this.textScale = scale;
        return this;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        CultivationGuiTextures.drawButton(graphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, this.f_93623_, this.m_198029_());
        CultivationGuiTextures.drawButtonText(graphics, this.m_6035_(), this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, this.f_93623_, this.textScale);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}
