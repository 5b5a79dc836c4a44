// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget (not the real class).
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_;
    protected int f_83923_;
    public int f_83922_;

    public RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
        this.f_83920_ = -1;
    }

    /**
     * Only stores sizes and takes counter ids, unlike Minecraft, which creates real GL framebuffer
     * and texture objects.
     */
    public void m_83941_(int width, int height, boolean clearError) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83917_ = width;
        this.f_83918_ = height;
        if (f_83920_ < 0) {
            f_83920_ = nextId++;
            f_83923_ = nextId++;
        }
    }

    public void m_83930_() {
        f_83920_ = -1;
    }

    public void m_83936_(int filterMode) {
        this.f_83922_ = filterMode;
    }

    public void m_83947_(boolean setViewport) {
    }

    public void m_83970_() {
    }

    public int m_83975_() {
        return f_83923_;
    }

    public void m_83954_(boolean clearError) {
    }
}
