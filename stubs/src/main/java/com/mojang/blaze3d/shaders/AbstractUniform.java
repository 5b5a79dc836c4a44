// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.AbstractUniform (not the real class).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Keeps the last value set; nothing reaches a GPU. */
public class AbstractUniform {
    /**
     * Minecraft's AbstractUniform has empty setters and stores nothing.
     */
    private Object value;

    public void m_5985_(float x) {
        value = x;
    }

    public void m_7971_(float x, float y) {
        value = new float[] {x, y};
    }

    public void m_5889_(float x, float y, float z) {
        value = new float[] {x, y, z};
    }

    public void m_5808_(float x, float y, float z, float w) {
        value = new float[] {x, y, z, w};
    }

    public void m_142276_(int x) {
        value = x;
    }

    public void m_5679_(Matrix4f matrix) {
        value = new Matrix4f(matrix);
    }

    public void m_142558_(Vector3f vector) {
        value = new Vector3f(vector);
    }

    public Object value() {
        return value;
    }
}
