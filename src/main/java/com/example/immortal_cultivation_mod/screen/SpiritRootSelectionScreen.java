/*
 * Shows the spirit roots, grade and body type the screen was given, after the constructor passes
 * each through the SpiritRoots or BodyTypes sanitizer. The confirm button replaces this screen
 * with a GenderSelectionScreen built from the same three sanitized values, so nothing is sent from
 * here. The panel origin is recomputed from the screen size in both init and render, so the button
 * and the text stay aligned after a resize. drawPanel and StyledButton are public and static, so
 * other screens can use them.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.BodyTypes;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * First step of enlightenment: reveals the spirit roots, their grade and the body type the server
 * rolled. Accepting them leads on to the gender choice, which sends the whole answer.
 */
public final class SpiritRootSelectionScreen extends EnlightenmentSelectionScreen {
    private static final int WIDTH = 260;
    private static final int HEIGHT = 146;

    private final List<String> roots;
    private final String grade;
    private final String bodyType;

    public SpiritRootSelectionScreen(List<String> roots, String grade, String bodyType) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.spirit_root_selection"));
        // The values are sanitized once here, so render and the confirm handler both work from the
        // cleaned versions.
        this.roots = SpiritRoots.sanitizeRootList(roots);
        this.grade = SpiritRoots.sanitizeGrade(grade);
        this.bodyType = BodyTypes.sanitize(bodyType);
    }

    @Override
    protected void m_7856_() {
        // Centres the panel: on a 480 by 270 screen, left is (480 - 260) / 2 = 110 and top is (270
        // - 146) / 2 = 62.
        int left = (f_96543_ - WIDTH) / 2;
        int top = (f_96544_ - HEIGHT) / 2;
        // The x offset of 80 with a width of 100 centres the button in the 260-wide panel (80 +
        // 100 + 80).
        m_142416_(new StyledButton(left + 80, top + 112, 100, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.confirm_button"),
                ignored -> Minecraft.m_91087_().m_91152_(new GenderSelectionScreen(roots, grade, bodyType))));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = (f_96543_ - WIDTH) / 2;
        int top = (f_96544_ - HEIGHT) / 2;
        // The panel is drawn before any text, and super comes last, so the confirm button renders
        // on top of everything.
        drawPanel(graphics, left, top, WIDTH, HEIGHT);
        graphics.m_280614_(f_96547_, f_96539_, left + 14, top + 12, 0x55DDFF, true);
        // An empty root list shows the "none" text rather than an empty element name.
        Component rootNames = roots.isEmpty()
                ? Component.m_237115_("screen.immortal_cultivation_mod.spirit_root_none")
                : SpiritRoots.elementsDisplayName(roots);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.spirit_root_roots", rootNames),
                left + 18, top + 40, 0xFFFFFF, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.spirit_root_grade",
                Component.m_237113_(grade)), left + 18, top + 58, 0xE8C872, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.spirit_root_body_type",
                BodyTypes.displayName(bodyType)), left + 18, top + 76, 0xCCCCCC, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Dark jade panel with a bright rim, the backdrop of the enlightenment screens. */
    public static void drawPanel(GuiGraphics graphics, int left, int top, int width, int height) {
        // Draws a half-transparent shadow 2 pixels larger on every side, then the opaque fill,
        // then the rim.
        graphics.m_280509_(left - 2, top - 2, left + width + 2, top + height + 2, 0x80000000);
        graphics.m_280509_(left, top, left + width, top + height, 0xF0101A22);
        graphics.m_280637_(left, top, width, height, 0xFF3FA7C8);
        // Adds a one-pixel divider under the title row at top + 28, inset 10 pixels from each
        // side.
        graphics.m_280509_(left + 10, top + 28, left + width - 10, top + 29, 0x803FA7C8);
    }

    /** Flat button in the panel's colours; dimmed while inactive, lit while hovered or focused. */
    public static class StyledButton extends Button {
        public StyledButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, f_252438_);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = m_252754_();
            int y = m_252907_();
            // An inactive button always gets the dark grey fill, even when hovered. An active one
            // is brighter when m_198029_ holds.
            int fill = !f_93623_ ? 0xFF1B2328 : m_198029_() ? 0xFF2C6A80 : 0xFF1E3F4C;
            int rim = !f_93623_ ? 0xFF3A464C : 0xFF55DDFF;
            graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, fill);
            graphics.m_280637_(x, y, f_93618_, f_93619_, rim);
            // (height - 8) / 2 centres the text vertically; for a 20-pixel button it starts 6
            // pixels down.
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), x + f_93618_ / 2, y + (f_93619_ - 8) / 2,
                    f_93623_ ? 0xFFFFFFFF : 0xFF8A959A);
        }
    }
}
