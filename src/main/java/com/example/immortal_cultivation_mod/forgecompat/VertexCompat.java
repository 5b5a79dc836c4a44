package com.example.immortal_cultivation_mod.forgecompat;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Back-port of the newer vertex calls: each starts or extends the current vertex and returns the
 * consumer, leaving endVertex to the caller.
 */
public final class VertexCompat {
    private VertexCompat() {
    }

    public static VertexConsumer vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z) {
        return consumer.m_252986_(matrix, x, y, z);
    }

    public static VertexConsumer vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z) {
        return consumer.m_252986_(pose.m_252922_(), x, y, z);
    }

    public static VertexConsumer vertex(VertexConsumer consumer, float x, float y, float z) {
        return consumer.m_5483_(x, y, z);
    }

    /** A whole vertex: position, ARGB colour, texture, overlay, light and normal. */
    public static VertexConsumer vertex(VertexConsumer consumer, float x, float y, float z, int argb, float u, float v,
            int overlay, int light, float normalX, float normalY, float normalZ) {
        // Alpha is taken with >>> so it stays 0-255. For example, 0x80FF0000 gives red 255, green
        // 0, blue 0, alpha 128.
        return consumer.m_5483_(x, y, z)
                .m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_5601_(normalX, normalY, normalZ);
    }

    public static VertexConsumer normal(VertexConsumer consumer, float x, float y, float z) {
        return consumer.m_5601_(x, y, z);
    }

    /** The normal turned by the pose's normal matrix. */
    public static VertexConsumer normal(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z) {
        return consumer.m_252939_(pose.m_252943_(), x, y, z);
    }
}
