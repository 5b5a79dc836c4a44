// Stand-in for Minecraft 1.20.1's net.minecraft.client.MouseHandler (not the real class).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.ForgeHooksClient;

/** Mouse input as the player makes it: buttons reach the open screen or the key mappings. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A button press (action 1) or release (action 0) at the current position, in window pixels. */
    public void m_91530_(long window, int button, int action, int mods) {
        boolean pressed = action == 1;
        if (ForgeHooksClient.onMouseButtonPre(button, action, mods)) {
            return;
        }
        if (pressed) {
            activeButton = button;
        } else if (activeButton == button) {
            activeButton = -1;
        }
        if (minecraft.f_91080_ != null) {
            double scale = minecraft.m_91268_().m_85449_();
            double x = xpos / scale;
            double y = ypos / scale;
            if (pressed) {
                minecraft.f_91080_.m_6375_(x, y, button);
            } else {
                minecraft.f_91080_.m_6348_(x, y, button);
            }
        } else {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            KeyMapping.m_90837_(key, pressed);
        }
        ForgeHooksClient.onMouseButtonPost(button, action, mods);
    }

    /** Moves the pointer; a held button drags on the open screen. */
    public void m_91561_(long window, double x, double y) {
        double scale = minecraft.m_91268_().m_85449_();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_94757_(x / scale, y / scale);
            if (activeButton != -1) {
                minecraft.f_91080_.m_7979_(x / scale, y / scale, activeButton, (x - xpos) / scale,
                        (y - ypos) / scale);
            }
        }
        this.xpos = x;
        this.ypos = y;
    }

    /**
     * yOffset is passed on raw here; Minecraft first applies the discrete-scroll and
     * wheel-sensitivity options.
     */
    public void m_91526_(long window, double xOffset, double yOffset) {
        if (minecraft.f_91080_ != null) {
            double scale = minecraft.m_91268_().m_85449_();
            minecraft.f_91080_.m_6050_(xpos / scale, ypos / scale, yOffset);
        } else if (minecraft.f_91074_ != null) {
            // In the world Forge asks first; unless a listener cancels, the wheel moves the hotbar selection.
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.MouseScrollingEvent(yOffset))) {
                minecraft.f_91074_.m_150109_().m_35988_(yOffset);
            }
        }
    }

    public double m_91589_() {
        return xpos;
    }

    public double m_91594_() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public boolean m_91600_() {
        return mouseGrabbed;
    }

    /** grabMouse: only a focused window takes the mouse. */
    public void m_91601_() {
        if (minecraft.m_91302_()) {
            mouseGrabbed = true;
        }
    }

    public void m_91602_() {
        mouseGrabbed = false;
    }
}
