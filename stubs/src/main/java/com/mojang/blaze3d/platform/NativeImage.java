// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.NativeImage (not the real class).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) {
            throw new IOException("Could not read image");
        }
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Keeps ImageIO's ARGB ints unchanged, whereas Minecraft's NativeImage holds
                // pixels in ABGR order.
                result.pixels[y * result.width + x] = image.getRGB(x, y);
            }
        }
        return result;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        return pixels[y * width + x];
    }

    public void m_84988_(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    /**
     * Frees nothing, unlike Minecraft's, which releases native memory.
     */
    @Override
    public void close() {
    }
}
