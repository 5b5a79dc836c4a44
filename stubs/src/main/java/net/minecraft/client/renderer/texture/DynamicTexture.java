// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.DynamicTexture (not the real class).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
    }

    public NativeImage m_117991_() {
        return pixels;
    }

    public void m_117988_(NativeImage image) {
        this.pixels = image;
    }

    /**
     * Does nothing; Minecraft uploads the pixels here.
     */
    public void m_117985_() {
    }
}
