/*
 * Adds a tab to the player inventory screen that asks the server to open the outer system, and
 * pulses a highlight over equipment slots while Dao guidance waits for an equip action.
 * onScreenInit places the button when the screen is set up; onScreenRender draws the highlight
 * after each frame of any container screen.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.screen.SystemGuiTextures;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.client.event.ScreenEvent;

import top.theillusivec4.curios.common.inventory.CurioSlot;

public final class InventorySystemTab {
    private static final ResourceLocation SYSTEM_ICON = new ResourceLocation(
            "immortal_cultivation_mod", "textures/item/system.png");
    private static final int TAB_SIZE = 18;
    private static final int ICON_SIZE = 12;

    private InventorySystemTab() {
    }

    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen inventory)) {
            return;
        }
        // The check runs at each screen init, so the tab reflects whether the system was equipped
        // when the screen was set up.
        if (!ClientData.outerSystemEquipped()) {
            return;
        }
        Component label = Component.m_237115_("screen.immortal_cultivation_mod.system.inventory_tab");
        // Placed just left of the panel, overlapping its edge by one pixel, 7 pixels below its
        // top.
        SystemTabButton button = new SystemTabButton(
                inventory.getGuiLeft() - TAB_SIZE + 1, inventory.getGuiTop() + 7, label);
        button.m_257544_(Tooltip.m_257550_(label));
        event.addListener(button);
    }

    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!DaoGuidanceClient.isCurrentAction("equip_item")
                || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        // Pulsing highlight over equipment slots while the guide asks to equip an item
        int pulse = 145 + (int) (Math.sin(System.currentTimeMillis() / 180.0) * 65.0);
        // The pulse swings between 80 and 210 and is clamped to 70..230, then used as the alpha
        // byte over RGB 0xF0C66B. Example: sin = 1 gives 210, color 0xD2F0C66B.
        int color = (Math.max(70, Math.min(230, pulse)) << 24) | 0xF0C66B;
        for (int index = 0; index < screen.m_6262_().f_38839_.size(); index++) {
            Slot slot = screen.m_6262_().f_38839_.get(index);
            // In the player inventory screen, menu slots 5 to 8 count as armor; other container
            // screens highlight only curio slots.
            boolean vanillaArmor = screen instanceof InventoryScreen && index >= 5 && index <= 8;
            boolean curioSlot = slot instanceof CurioSlot;
            // Only slots with m_6659_ true are filled, in a 20-pixel square starting 2 pixels up
            // and left of the slot position.
            if ((vanillaArmor || curioSlot) && slot.m_6659_()) {
                event.getGuiGraphics().m_280637_(screen.getGuiLeft() + slot.f_40220_ - 2,
                        screen.getGuiTop() + slot.f_40221_ - 2, 20, 20, color);
            }
        }
    }

    /**
     * Square tab button of TAB_SIZE with a system-styled background and a centred icon. Pressing
     * it sends ServerboundOpen, and narration uses the default message output.
     */
    private static final class SystemTabButton extends AbstractButton {
        private SystemTabButton(int x, int y, Component message) {
            super(x, y, TAB_SIZE, TAB_SIZE, message);
        }

        @Override
        public void m_5691_() {
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundOpen());
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            SystemGuiTextures.drawButton(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_,
                    f_93623_, m_198029_());
            // Centering gives (18 - 12) / 2 = 3 pixels from each edge; the full 64 by 64 texture
            // is drawn scaled down to 12 by 12.
            graphics.m_280411_(SYSTEM_ICON, m_252754_() + (f_93618_ - ICON_SIZE) / 2,
                    m_252907_() + (f_93619_ - ICON_SIZE) / 2, ICON_SIZE, ICON_SIZE,
                    0.0F, 0.0F, 64, 64, 64, 64);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
