/*
 * Button whose press runs a supplied Runnable and whose label is drawn centered and scaled down to
 * fit the current bounds. setScaledBounds repositions and resizes it and sets an upper limit on
 * the label scale, which the draw method later combines with fit-to-size limits.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class SystemGuiButton extends AbstractButton {
    private final Runnable action;
    private float visualScale = 1.0F;

    SystemGuiButton(int x, int y, int width, int height, Component message, Runnable action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    @Override
    public void m_5691_() {
        action.run();
    }

    void setScaledBounds(int x, int y, int width, int height, float visualScale) {
        this.m_252865_(x);
        this.m_253211_(y);
        // Width and height are kept at least 1 and the scale is clamped to 0.1 to 1.0, so the
        // button never collapses to zero size and the label is never enlarged.
        this.f_93618_ = Math.max(1, width);
        this.f_93619_ = Math.max(1, height);
        this.visualScale = Math.max(0.1F, Math.min(1.0F, visualScale));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SystemGuiTextures.drawButton(graphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, this.f_93623_, this.m_198029_());
        // Dark label when f_93623_ is set, grey otherwise, matching the flag passed to the button
        // background.
        int color = this.f_93623_ ? 0xFF101010 : 0xFF666666;
        Font font = Minecraft.m_91087_().f_91062_;
        int textWidth = Math.max(1, font.m_92852_(this.m_6035_()));
        // Shrink the label to fit inside the button, never beyond the requested visual scale
        float widthScale = Math.max(0.1F, (this.f_93618_ - 8.0F) / textWidth);
        // A 60-by-20 button with an 80-pixel label gives widthScale 0.65 and heightScale about
        // 1.89, so with visualScale 1.0 the label is drawn at 0.65; each factor has a 0.1 floor,
        // so very tight buttons let the label overflow rather than vanish.
        float heightScale = Math.max(0.1F, (this.f_93619_ - 3.0F) / 9.0F);
        float textScale = Math.min(this.visualScale, Math.min(widthScale, heightScale));
        float centerX = this.m_252754_() + this.f_93618_ / 2.0F;
        float centerY = this.m_252907_() + this.f_93619_ / 2.0F;

        // The transform is pushed before translating to the centre and scaling, and popped
        // afterwards, so the scaling does not leak into later drawing; drawing at (0, -4) centres
        // the 9-pixel-high text on that point.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, 0.0F);
        graphics.m_280168_().m_85841_(textScale, textScale, 1.0F);
        graphics.m_280653_(font, this.m_6035_(), 0, -4, color);
        graphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}
