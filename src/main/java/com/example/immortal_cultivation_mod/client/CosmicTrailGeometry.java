/*
 * Turns two points around the origin into a strip of quads that arcs between them instead of
 * running straight. Direction is spherically interpolated while distance from the origin changes
 * linearly, then each sample point gets a sideways offset perpendicular to both the outward
 * direction and the path. Width and alpha rise along the strip from the start point to the end
 * point. Four vertices per segment are written into the caller's buffer with the caller's matrix.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Builds the curved 3D trail ribbon geometry. */
final class CosmicTrailGeometry {
    /**
     * Used both as a squared-length limit and as a plain-length limit.
     */
    private static final float EPSILON = 1.0e-6F;

    private CosmicTrailGeometry() {}

    static void addCurvedRibbon(
            BufferBuilder buffer, Matrix4f matrix, Vector3f from, Vector3f to,
            float width, float red, float green, float blue, float alpha
    ) {
        Vector3f span = new Vector3f(to).sub(from);
        // Equal endpoints give no span, so nothing is emitted.
        if (span.lengthSquared() < EPSILON) {
            return;
        }

        float startRadius = from.length();
        float endRadius = to.length();
        // An endpoint at the origin has no direction to interpolate from.
        if (startRadius < EPSILON || endRadius < EPSILON) {
            return;
        }

        Vector3f startDirection = new Vector3f(from).div(startRadius);
        Vector3f endDirection = new Vector3f(to).div(endRadius);
        // Float error can push the dot product just past ±1, where acos would return NaN.
        float dot = Math.max(-1.0F, Math.min(1.0F, startDirection.dot(endDirection)));
        float angle = (float) Math.acos(dot);
        float sinAngle = (float) Math.sin(angle);
        // About 12 segments per radian plus 6, bounded to 6..18: an angle of 0.5 gives 12 and a
        // right angle gives 18.
        int segments = Math.max(6, Math.min(18, 6 + (int) (angle * 12.0F)));

        Vector3f[] points = new Vector3f[segments + 1];
        Vector3f[] widths = new Vector3f[segments + 1];
        for (int i = 0; i <= segments; i++) {
            float t = i / (float) segments;
            Vector3f unit;
            // Near 0 or π the slerp weights divide by a tiny sine, so a normalized linear blend is
            // used instead.
            if (Math.abs(sinAngle) > 1.0e-4F) {
                float startWeight = (float) Math.sin((1.0F - t) * angle) / sinAngle;
                float endWeight = (float) Math.sin(t * angle) / sinAngle;
                unit = new Vector3f(startDirection).mul(startWeight).fma(endWeight, endDirection).normalize();
            } else {
                unit = new Vector3f(startDirection).lerp(endDirection, t).normalize();
            }
            // Radius changes linearly, so from radius 2 to 4 the midpoint sits at 3.
            float radius = startRadius + (endRadius - startRadius) * t;
            points[i] = unit.mul(radius);
        }

        for (int i = 0; i <= segments; i++) {
            // Central differences, one-sided at the two ends, estimate the path direction at each
            // point.
            Vector3f previous = points[Math.max(0, i - 1)];
            Vector3f next = points[Math.min(segments, i + 1)];
            Vector3f tangent = new Vector3f(next).sub(previous);
            Vector3f radial = new Vector3f(points[i]).normalize();
            Vector3f side = radial.cross(tangent, new Vector3f());
            // When the path runs straight along the outward direction the cross product vanishes,
            // so a fixed axis supplies the side, using X when the direction is nearly vertical.
            if (side.lengthSquared() < EPSILON) {
                Vector3f reference = Math.abs(radial.y) > 0.88F
                        ? new Vector3f(1.0F, 0.0F, 0.0F)
                        : new Vector3f(0.0F, 1.0F, 0.0F);
                side = radial.cross(reference, new Vector3f());
            }
            float t = i / (float) segments;
            // Smoothstep makes the half-width grow from 0.34 of width at the start to full width
            // at the end, reaching 0.67 at t = 0.5.
            float tail = t * t * (3.0F - 2.0F * t);
            widths[i] = side.normalize().mul(width * (0.34F + tail * 0.66F));
        }

        for (int i = 0; i < segments; i++) {
            float ta = i / (float) segments;
            float tb = (i + 1) / (float) segments;
            // The same smoothstep scales alpha, so the start edge is fully transparent and the end
            // is at full alpha.
            float aa = ta * ta * (3.0F - 2.0F * ta);
            float ab = tb * tb * (3.0F - 2.0F * tb);

            Vector3f v0 = new Vector3f(points[i]).sub(widths[i]);
            Vector3f v1 = new Vector3f(points[i]).add(widths[i]);
            Vector3f v2 = new Vector3f(points[i + 1]).add(widths[i + 1]);
            Vector3f v3 = new Vector3f(points[i + 1]).sub(widths[i + 1]);
            // U spans only 0..0.5 over the whole ribbon while v runs 1 to 0 across it.
            float u1 = ta * 0.5F;
            float u2 = tb * 0.5F;

            VertexCompat.vertex(buffer, matrix, v0.x, v0.y, v0.z).m_7421_(u1, 1.0F).m_85950_(red, green, blue, alpha * aa).m_5752_();
            VertexCompat.vertex(buffer, matrix, v1.x, v1.y, v1.z).m_7421_(u1, 0.0F).m_85950_(red, green, blue, alpha * aa).m_5752_();
            VertexCompat.vertex(buffer, matrix, v2.x, v2.y, v2.z).m_7421_(u2, 0.0F).m_85950_(red, green, blue, alpha * ab).m_5752_();
            VertexCompat.vertex(buffer, matrix, v3.x, v3.y, v3.z).m_7421_(u2, 1.0F).m_85950_(red, green, blue, alpha * ab).m_5752_();
        }
    }
}
