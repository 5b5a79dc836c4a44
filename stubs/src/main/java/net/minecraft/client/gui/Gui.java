// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui (not the real class).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;

public class Gui {
    protected final Minecraft f_92986_;
    protected int f_92989_;
    protected Component f_92990_;
    protected int f_92991_;

    /**
     * Keeps no item renderer, unlike Minecraft.
     */
    public Gui(Minecraft minecraft, ItemRenderer itemRenderer) {
        this.f_92986_ = minecraft;
    }

    public void m_93066_(boolean paused) {
        if (f_92991_ > 0) {
            f_92991_--;
        }
        if (!paused) {
            f_92989_++;
        }
    }

    /**
     * Ignores animate, unlike Minecraft, which stores it to cycle the message's color.
     */
    public void m_93063_(Component message, boolean animate) {
        this.f_92990_ = message;
        this.f_92991_ = 60;
    }

    public int m_93079_() {
        return f_92989_;
    }

    /** The HUD layers registered through Forge's RegisterGuiOverlaysEvent, in their order. */
    private java.util.List<net.minecraftforge.client.event.RegisterGuiOverlaysEvent.Entry> overlays = java.util.List.of();

    public void setOverlays(java.util.List<net.minecraftforge.client.event.RegisterGuiOverlaysEvent.Entry> overlays) {
        this.overlays = java.util.List.copyOf(overlays);
    }

    /** render: the HUD, as Forge's HUD draws it: RenderGuiEvent.Pre, each overlay, RenderGuiEvent.Post. */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        com.mojang.blaze3d.platform.Window window = f_92986_.m_91268_();
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.client.event.RenderGuiEvent.Pre(window, graphics, partialTick))) {
            return;
        }
        int width = window.m_85445_();
        int height = window.m_85446_();
        for (net.minecraftforge.client.event.RegisterGuiOverlaysEvent.Entry entry : overlays) {
            entry.overlay().render(this, graphics, partialTick, width, height);
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.client.event.RenderGuiEvent.Post(window, graphics, partialTick));
    }
}
