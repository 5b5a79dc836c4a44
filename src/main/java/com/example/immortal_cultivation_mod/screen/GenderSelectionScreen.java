/*
 * Last step of a selection flow: it keeps the spirit roots, grade and body type passed to the
 * constructor, each run through its sanitizer, and asks the player to pick "male" or "female". On
 * confirm it sends all four values to the server in one ServerboundCompleteEnlightenmentPayload,
 * then calls m_91152_(null) on the Minecraft instance. The gender field starts as null, so confirm
 * stays with f_93623_ false until one of the two choices is clicked.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.BodyTypes;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class GenderSelectionScreen extends EnlightenmentSelectionScreen {
    private static final int WIDTH = 260;
    private static final int HEIGHT = 146;

    private final List<String> roots;
    private final String grade;
    private final String bodyType;
    private String gender;
    private Button confirm;

    public GenderSelectionScreen(List<String> roots, String grade, String bodyType) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.gender_selection"));
        this.roots = SpiritRoots.sanitizeRootList(roots);
        this.grade = SpiritRoots.sanitizeGrade(grade);
        this.bodyType = BodyTypes.sanitize(bodyType);
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // Centers the WIDTH by HEIGHT panel; a 480-wide screen gives left = (480 - 260) / 2 = 110.
        int left = (f_96543_ - WIDTH) / 2;
        int top = (f_96544_ - HEIGHT) / 2;
        // Two buttons 120 pixels apart. Clicking one stores its value and re-runs m_7856_, so
        // every button is built again with flags that match the new choice.
        for (int i = 0; i < 2; i++) {
            String value = i == 0 ? "male" : "female";
            SpiritRootSelectionScreen.StyledButton button = m_142416_(new SpiritRootSelectionScreen.StyledButton(
                    left + 20 + i * 120, top + 66, 100, 20,
                    Component.m_237115_("screen.immortal_cultivation_mod.npc.gender." + value),
                    ignored -> { gender = value; m_7856_(); }));
            // The button of the current choice gets f_93623_ false and the other gets true; before
            // any choice, both get true.
            button.f_93623_ = !value.equals(gender);
        }
        confirm = m_142416_(new SpiritRootSelectionScreen.StyledButton(left + 80, top + 112, 100, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.confirm_button"), ignored -> complete()));
        confirm.f_93623_ = gender != null;
    }

    private void complete() {
        // Nothing is sent until a gender has been picked.
        if (gender == null) {
            return;
        }
        // Cleared before the payload goes out, so the confirm button is no longer flagged while
        // the screen closes.
        confirm.f_93623_ = false;
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCompleteEnlightenmentPayload(
                roots, grade, bodyType, gender));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = (f_96543_ - WIDTH) / 2;
        int top = (f_96544_ - HEIGHT) / 2;
        SpiritRootSelectionScreen.drawPanel(graphics, left, top, WIDTH, HEIGHT);
        graphics.m_280614_(f_96547_, f_96539_, left + 14, top + 12, 0x55DDFF, true);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.gender_required"),
                left + 18, top + 41, 0xCCCCCC, false);
        // Drawn after the panel and labels, so the buttons from the superclass appear on top of
        // them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
