/*
 * Starts a tesselator's builder with a given mode and format, and wraps a vertex consumer in a
 * decal generator built from a pose's two matrices.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

/** Vertex-buffer and decal helpers. */
public final class RenderBuffers {
    private RenderBuffers() {}

    public static BufferBuilder begin(Tesselator tesselator, VertexFormat.Mode mode,
                                      VertexFormat format) {
        var builder = tesselator.m_85915_();
        // The builder is begun with the mode and format before it is returned, so callers can add
        // vertices to it right away.
        builder.m_166779_(mode, format);
        return builder;
    }

    public static VertexConsumer decal(VertexConsumer delegate, PoseStack.Pose pose, float scale) {
        // The scale passes through unchanged, together with the pose's m_252922_ and m_252943_
        // matrices.
        return new SheetedDecalTextureGenerator(delegate, pose.m_252922_(), pose.m_252943_(), scale);
    }
}
