// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader (not the real class).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /**
     * Both methods only release the buffer; Minecraft's also upload and draw it.
     */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231201_();
    }

    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231201_();
    }

    public static void m_166835_() {
    }
}
