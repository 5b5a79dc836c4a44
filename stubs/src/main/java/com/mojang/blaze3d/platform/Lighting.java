// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Lighting (not the real class).
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

/**
 * Every body is empty here; Minecraft's methods set the shader light directions.
 */
public class Lighting {
    public static void m_252995_(Matrix4f matrix) {
    }

    public static void m_252756_(Matrix4f matrix) {
    }

    public static void m_84930_() {
    }

    public static void m_84931_() {
    }

    public static void m_166384_() {
    }
}
