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

    public void m_93063_(Component message, boolean animate) {
        this.f_92990_ = message;
        this.f_92991_ = 60;
    }

    public int m_93079_() {
        return f_92989_;
    }
}
