/*
 * Fits a menu laid out at a fixed requiredWidth by requiredHeight into the window through a
 * MenuViewport, so subclasses draw and take input in menu coordinates. m_7856_ builds the viewport
 * from sizes read off f_96541_.m_91268_(), replaces f_96543_ and f_96544_ with its logical size,
 * then calls initMenu. Until that runs, the placeholder viewport with scale 1.0 applies. Drawing
 * is scaled around renderMenu, and each mouse handler passes positions through toMenu first.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class FittedMenuScreen extends Screen {
    private final int requiredWidth;
    private final int requiredHeight;
    private MenuViewport viewport = new MenuViewport(1.0, 1, 1);

    protected FittedMenuScreen(Component title, int requiredWidth, int requiredHeight) {
        super(title);
        this.requiredWidth = requiredWidth;
        this.requiredHeight = requiredHeight;
    }

    @Override
    protected final void m_7856_() {
        this.viewport = MenuViewport.fit(
                this.f_96541_.m_91268_().m_85445_(),
                this.f_96541_.m_91268_().m_85446_(),
                this.requiredWidth,
                this.requiredHeight,
                1.0D);
        // These are set before initMenu so subclasses lay out against the logical size.
        this.f_96543_ = this.viewport.logicalWidth();
        this.f_96544_ = this.viewport.logicalHeight();
        initMenu();
    }

    protected abstract void initMenu();

    @Override
    public final void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280168_().m_85836_();
        // The finally block removes the scale even when renderMenu throws, so it cannot affect
        // later drawing.
        try {
            float scale = (float) this.viewport.scale();
            graphics.m_280168_().m_85841_(scale, scale, 1.0f);
            // Converted positions are floored, so 10.7 becomes 10.
            renderMenu(graphics, (int) Math.floor(this.viewport.toMenu(mouseX)),
                    (int) Math.floor(this.viewport.toMenu(mouseY)), partialTick);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    protected void renderMenu(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(this.viewport.toMenu(mouseX), this.viewport.toMenu(mouseY), button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(this.viewport.toMenu(mouseX), this.viewport.toMenu(mouseY), button);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(this.viewport.toMenu(mouseX), this.viewport.toMenu(mouseY));
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag deltas go through the same toMenu conversion as positions.
        return super.m_7979_(this.viewport.toMenu(mouseX), this.viewport.toMenu(mouseY), button,
                this.viewport.toMenu(deltaX), this.viewport.toMenu(deltaY));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only the position is converted; the scroll delta passes through unchanged.
        return super.m_6050_(this.viewport.toMenu(mouseX), this.viewport.toMenu(mouseY), delta);
    }
}
