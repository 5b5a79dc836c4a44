// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.Tesselator (not the real class).
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder;

    public Tesselator(int capacity) {
        this.builder = new BufferBuilder(capacity);
    }

    public Tesselator() {
        this(2097152);
    }

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }

    public BufferBuilder m_85915_() {
        return builder;
    }
}
