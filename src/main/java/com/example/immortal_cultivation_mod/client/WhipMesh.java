/*
 * Builds a six-sided tube around the 33 points of a whip rope and writes it as quads. The first
 * overload pulls the rope's start onto a socket position. The second gives each point a frame by
 * carrying the previous normal along the curve, places six vertices around the point at its
 * radius, and joins neighbouring rings into 192 quads that share one fixed UV rectangle.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.physics.WhipRope;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class WhipMesh {
    public static void render(
            WhipRope rope,
            Vec3 origin,
            Vec3 socket,
            PoseStack poses,
            VertexConsumer buffer,
            int light,
            int overlay,
            int color
    ) {
        // Move the first rope point onto the socket; the offset fades out exponentially along the rope.
        Vec3[] points = new Vec3[33];
        // Falloff example: point 0 gets the full offset, point 1 about 0.50 of it, and point 5
        // about 0.03.
        Vec3 start = socket.m_82546_(rope.point(0));
        for (int i = 0; i < points.length; i++) {
            points[i] = rope.point(i).m_82549_(start.m_82490_(Math.exp(-i * 0.70D)));
        }
        render(rope, points, origin, poses, buffer, light, overlay, color);
    }

    /**
     * points must hold at least 33 entries, since indices 0 to 32 are read.
     */
    public static void render(
            WhipRope rope,
            Vec3[] points,
            Vec3 origin,
            PoseStack poses,
            VertexConsumer buffer,
            int light,
            int overlay,
            int color
    ) {
        final int sides = 6;
        Vec3[][] ring = new Vec3[33][sides];
        Vec3[][] normal = new Vec3[33][sides];
        Vec3 previousNormal = new Vec3(1.0D, 0.0D, 0.0D);
        for (int i = 0; i <= 32; i++) {
            // Central difference of the neighbours, clamped so that both ends use one-sided
            // differences.
            Vec3 tangent = points[Math.min(32, i + 1)]
                    .m_82546_(points[Math.max(0, i - 1)])
                    .m_82541_();
            // Removing the tangent component from the last normal keeps the frame from twisting
            // between rings.
            previousNormal = previousNormal.m_82546_(tangent.m_82490_(previousNormal.m_82526_(tangent)));
            // If the normal nearly lies along the tangent, a new one is crossed from the tangent
            // and the y axis, or the z axis when the tangent is mostly vertical.
            if (previousNormal.m_82556_() < 1.0e-8D) {
                previousNormal = tangent.m_82537_(Math.abs(tangent.f_82480_) < 0.9D
                        ? new Vec3(0.0D, 1.0D, 0.0D)
                        : new Vec3(0.0D, 0.0D, 1.0D));
            }
            previousNormal = previousNormal.m_82541_();
            Vec3 binormal = tangent.m_82537_(previousNormal).m_82541_();
            // Vertices are placed relative to origin, not in the rope's own coordinates.
            Vec3 local = points[i].m_82546_(origin);
            for (int ring_index = 0; ring_index < sides; ring_index++) {
                // angle = ring_index·π/3, giving 0°, 60° and so on up to 300°.
                double angle = ring_index * Math.PI / (sides / 2.0D);
                normal[i][ring_index] = previousNormal.m_82490_(Math.cos(angle))
                        .m_82549_(binormal.m_82490_(Math.sin(angle)));
                // Each normal is unit length, so rope.radius(i) sets the ring size directly.
                ring[i][ring_index] = local.m_82549_(normal[i][ring_index].m_82490_(rope.radius(i)));
            }
        }

        // 32 segments times 6 sides give 192 quads of four vertices each, in the order ring i,
        // ring i+1, i+1 next, i next.
        for (int i = 0; i < 32; i++) {
            for (int ring_index = 0; ring_index < sides; ring_index++) {
                int next = (ring_index + 1) % sides;
                vertex(
                        buffer,
                        poses,
                        ring[i][ring_index],
                        normal[i][ring_index],
                        0.4631578947F,
                        0.2105263158F,
                        light,
                        overlay,
                        color
                );
                vertex(
                        buffer,
                        poses,
                        ring[i + 1][ring_index],
                        normal[i + 1][ring_index],
                        0.4631578947F,
                        0.2263157895F,
                        light,
                        overlay,
                        color
                );
                vertex(
                        buffer,
                        poses,
                        ring[i + 1][next],
                        normal[i + 1][next],
                        0.4789473684F,
                        0.2263157895F,
                        light,
                        overlay,
                        color
                );
                vertex(
                        buffer,
                        poses,
                        ring[i][next],
                        normal[i][next],
                        0.4789473684F,
                        0.2105263158F,
                        light,
                        overlay,
                        color
                );
            }
        }
    }

    /**
     * Passes the position through VertexCompat.vertex with poses.m_85850_(), then color, UV,
     * overlay and light, then the normal through VertexCompat.normal, and finishes with m_5752_().
     */
    private static void vertex(
            VertexConsumer consumer,
            PoseStack poses,
            Vec3 position,
            Vec3 normal,
            float u,
            float v,
            int light,
            int overlay,
            int color
    ) {
        VertexCompat.normal(
                        VertexCompat.vertex(
                                        consumer,
                                        poses.m_85850_(),
                                        (float) position.f_82479_,
                                        (float) position.f_82480_,
                                        (float) position.f_82481_)
                                .m_193479_(color)
                                .m_7421_(u, v)
                                .m_86008_(overlay)
                                .m_85969_(light),
                        poses.m_85850_(),
                        (float) normal.f_82479_,
                        (float) normal.f_82480_,
                        (float) normal.f_82481_)
                .m_5752_();
    }

    private WhipMesh() {
    }
}
