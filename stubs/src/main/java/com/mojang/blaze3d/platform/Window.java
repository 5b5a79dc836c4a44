// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window (not the real class).
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale = 2.0D;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Always 0, where Minecraft returns the GLFW window handle.
     */
    public long m_85439_() {
        return 0L;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }

    public int m_85445_() {
        return (int) Math.ceil(width / guiScale);
    }

    public int m_85446_() {
        return (int) Math.ceil(height / guiScale);
    }

    public double m_85449_() {
        return guiScale;
    }

    public void m_85378_(double scale) {
        this.guiScale = scale;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
