/*
 * Client-side screens for the alchemy and jade bottle menus, bound to their menu types when the
 * mod bus fires the screen registration event. Both screens paint a flat background sized by the
 * width and height set in their constructors, then draw a framed square at every slot position of
 * the menu. The alchemy screen reads the menu's formula id and inputs and lists the plants that
 * formula needs. When the inputs match, it also previews the brew result through AlchemyChemistry,
 * and its button sends a click to start brewing. The bottle screen shows how many items sit in its
 * first slot against a fixed 32.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.forgecompat.RegisterMenuScreensEvent;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "immortal_cultivation_mod",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AlchemyClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // Each menu type is tied to its screen constructor here, and the subscriber is limited to
        // the client distribution, so this registration runs only on the client.
        event.register(AlchemyContent.MENU.get(), AlchemyScreen::new);
        event.register(AlchemyContent.BOTTLE_MENU.get(), BottleScreen::new);
    }

    // Draws a slot frame with a lighter inner square.
    private static void slot(GuiGraphics graphics, int x, int y) {
        // The outer fill spans x-1 to x+17, one pixel past the 16-pixel slot on every side, so the
        // lighter 16×16 fill drawn next leaves a one-pixel dark border.
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF665841);
        graphics.m_280509_(x, y, x + 16, y + 16, 0xFFDBD2BB);
    }

    public static final class AlchemyScreen extends AbstractContainerScreen<AlchemyMenu> {
        public AlchemyScreen(AlchemyMenu menu, Inventory inventory, Component title) {
            super(menu, inventory, title);
            // The 176 by 246 size is what the background fill in m_7286_ spans, and 153 matches
            // the y at which the bottom label is drawn in m_280003_.
            f_97726_ = 176;
            f_97727_ = 246;
            f_97731_ = 153;
        }

        @Override
        protected void m_7856_() {
            super.m_7856_();
            // The button only sends click id 0 for this menu's container id, and brewing is
            // decided wherever that id is handled. The null checks skip the click while the client
            // or its game mode is absent, and the button is placed relative to the panel's
            // top-left corner.
            m_142416_(Button.m_253074_(Component.m_237115_("alchemy.brew"), button -> {
                if (f_96541_ != null && f_96541_.f_91072_ != null) {
                    f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
                }
            }).m_252987_(f_97735_ + 105, f_97736_ + 30, 62, 20).m_253136_());
        }

        @Override
        protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
            graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFFF1E8D2);
            // Slot positions are relative to the panel, so adding the panel origin puts each frame
            // under its slot.
            for (Slot slot : f_97732_.f_38839_) {
                AlchemyClient.slot(graphics, f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_);
            }
        }

        @Override
        protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
            graphics.m_280614_(f_96547_, f_96539_, 8, 8, 0x332819, false);
            // Required plants are listed from y=106, one line per entry and 11 pixels apart, so a
            // formula needing three plants puts them at 106, 117 and 128.
            AlchemyChemistry.Formula formula = AlchemyChemistry.formula(f_97732_.formulaId);
            int y = 106;
            for (var entry : formula.required().entrySet()) {
                graphics.m_280614_(f_96547_,
                        Component.m_237115_("alchemy.plant." + entry.getKey())
                                .m_130946_(" ×" + entry.getValue()), 8, y, 0x332819, false);
                y += 11;
            }
            // The preview runs the brew call only when the inputs match the formula, so incomplete
            // inputs show nothing. A failed batch shows the ash text in red and a stable one in
            // green, each with the stability number.
            if (AlchemyChemistry.matches(formula, f_97732_.inputs())) {
                AlchemyChemistry.Batch preview = AlchemyChemistry.brew(formula, f_97732_.inputs());
                graphics.m_280614_(f_96547_,
                        Component.m_237110_(
                                preview.failed() ? "alchemy.preview_ash" : "alchemy.preview_stable",
                                PillData.number(preview.stability())),
                        8, 94, preview.failed() ? 0xAA2222 : 0x225533, false);
            }
            graphics.m_280614_(f_96547_, Component.m_237115_("alchemy.cost"), 8, 141,
                    0x665841, false);
            graphics.m_280614_(f_96547_, f_169604_, 8, 153, 0x665841, false);
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            // Tooltips are drawn after the base render so they appear above slots and labels.
            m_280072_(graphics, mouseX, mouseY);
        }
    }

    public static final class BottleScreen extends AbstractContainerScreen<JadeBottleMenu> {
        public BottleScreen(JadeBottleMenu menu, Inventory inventory, Component title) {
            super(menu, inventory, title);
            f_97726_ = 176;
            f_97727_ = 166;
            // The panel is 166 high here, with the bottom label at 73, so the capacity line at
            // y=59 sits above it.
            f_97731_ = 73;
        }

        @Override
        protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
            graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFFDCEBDD);
            for (Slot slot : f_97732_.f_38839_) {
                AlchemyClient.slot(graphics, f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_);
            }
        }

        @Override
        protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
            // Unlike the alchemy screen, this one keeps the default labels and adds the capacity
            // line to them.
            super.m_280003_(graphics, mouseX, mouseY);
            // The stack count in slot 0 is shown against a fixed 32, so 12 pills passes 12 and 32
            // as the two arguments of the capacity text.
            graphics.m_280614_(f_96547_, Component.m_237110_("alchemy.capacity",
                    f_97732_.m_38853_(0).m_7993_().m_41613_(), 32), 45, 59,
                    0x254830, false);
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            m_280072_(graphics, mouseX, mouseY);
        }
    }
}
