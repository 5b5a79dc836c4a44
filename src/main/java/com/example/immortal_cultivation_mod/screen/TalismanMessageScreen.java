/*
 * Shows a centered 300 by 146 dialog with a target field of up to 16 characters and a message
 * field of up to 200, and sends both with the range flag to the server as a
 * ServerboundSendMessage. The send button and both Enter keys go through submit, which does
 * nothing while either field is blank and otherwise sends and closes the screen. The constructor
 * picks the title and the range shown, 1000 or 100.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.TalismanPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Modal input used by distance-limited talisman messaging. */
public final class TalismanMessageScreen extends Screen {
    private final boolean longRange;
    private EditBox targetBox;
    private EditBox messageBox;

    /** Selects the short-range or long-range talisman title and range text. */
    public TalismanMessageScreen(boolean longRange) {
        super(Component.m_237115_(longRange
                ? "item.immortal_cultivation_mod.qianli_chuanxun_talisman"
                : "item.immortal_cultivation_mod.chuanyin_talisman"));
        this.longRange = longRange;
    }

    @Override
    protected void m_7856_() {
        // Places the panel's left edge 150 pixels left of the screen center; render computes the
        // same origin, so widgets line up with the drawn panel.
        int x = f_96543_ / 2 - 150;
        int y = f_96544_ / 2 - 72;
        targetBox = new EditBox(f_96547_, x + 18, y + 34, 264, 20, text("target"));
        targetBox.m_94199_(16);
        targetBox.m_257771_(text("target_hint"));
        m_142416_(targetBox);

        messageBox = new EditBox(f_96547_, x + 18, y + 70, 264, 20, text("content"));
        messageBox.m_94199_(200);
        messageBox.m_257771_(text("content_hint"));
        m_142416_(messageBox);

        m_142416_(Button.m_253074_(text("send"), button -> submit()).m_252987_(x + 18, y + 108, 124, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_()).m_252987_(x + 158, y + 108, 124, 20).m_253136_());
        // The target field starts with focus, so typing goes there first.
        m_264313_(targetBox);
    }

    private void submit() {
        // The blank check trims whitespace, but the untrimmed text is what gets sent.
        if (targetBox.m_94155_().trim().isEmpty() || messageBox.m_94155_().trim().isEmpty()) return;
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundSendMessage(
                targetBox.m_94155_(), messageBox.m_94155_(), longRange));
        m_7379_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW Enter and keypad Enter codes; they submit instead of reaching
        // the focused field.
        if (keyCode == 257 || keyCode == 335) {
            submit();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = f_96543_ / 2 - 150;
        int y = f_96544_ / 2 - 72;
        // The panel and its border are drawn before the labels and widgets, so those paint on top.
        graphics.m_280509_(x, y, x + 300, y + 146, 0xE015120C);
        graphics.m_280637_(x, y, 300, 146, 0xFFD9B967);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y + 12, 0xFFF5D982);
        graphics.m_280614_(f_96547_, text("target"), x + 18, y + 23, 0xFFD8C9A2, false);
        graphics.m_280614_(f_96547_, text("content"), x + 18, y + 59, 0xFFD8C9A2, false);
        // Only display text here: 1000 for long range, 100 otherwise.
        graphics.m_280653_(f_96547_, text("range", longRange ? 1000 : 100), f_96543_ / 2, y + 94, 0xFFB9AA86);
        for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Every key shares the screen.immortal_cultivation_mod.talisman_message. prefix; the arguments
     * fill the translation's placeholders.
     */
    private static Component text(String key, Object... arguments) {
        return Component.m_237110_("screen.immortal_cultivation_mod.talisman_message." + key, arguments);
    }
}
