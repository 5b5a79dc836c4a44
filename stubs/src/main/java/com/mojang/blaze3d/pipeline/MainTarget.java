// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.MainTarget (not the real class).
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        m_83941_(width, height, false);
    }
}
