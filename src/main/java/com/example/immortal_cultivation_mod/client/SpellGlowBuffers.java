/*
 * Wraps a buffer from the given MultiBufferSource so that every quad drawn into it is replayed as
 * additive glow. GlowConsumer keeps only position and colour for four vertices, then builds the
 * output on the fourth. A static flag, set through SupportScope, is read when get creates a
 * consumer. With the flag on, quads are only redrawn dimmed; with it off, up to three widening
 * halo layers are drawn first.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Additive glow emission.
 *
 * Incoming vertices are collected four at a time; each complete quad is
 * re-emitted to the glow buffer together with its halo layers.
 */
public final class SpellGlowBuffers {
    private static boolean supporting;
    private SpellGlowBuffers() {}

    public static SupportScope support(boolean enabled) { return new SupportScope(enabled); }

    public static final class SupportScope implements AutoCloseable {
        /**
         * The field initializer runs before the constructor body, so this captures the flag before
         * the constructor overwrites it, and close restores that value.
         */
        private final boolean previous = supporting;
        private SupportScope(boolean enabled) { supporting = enabled; }
        @Override public void close() { supporting = previous; }
    }

    public static VertexConsumer get(MultiBufferSource buffers) {
        // The flag is read once here, so a later scope change does not affect consumers already
        // handed out.
        return new GlowConsumer(buffers.m_6299_(FilamentVfx.ENTITY_TYPE), supporting);
    }

    private static final class GlowConsumer implements VertexConsumer {
        private final VertexConsumer out;
        private final boolean support;
        private final Vec3[] pos = new Vec3[4];
        private final float[][] col = new float[4][4];
        /**
         * Slot for the next vertex, always 0 to 3; it wraps to 0 after each quad is emitted.
         */
        private int index;
        private float[] defaultColor;

        GlowConsumer(VertexConsumer out, boolean support) { this.out = out; this.support = support; }

        /**
         * The slot starts with the current default colour, which may be null; a later colour call
         * on the same vertex replaces it.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) { pos[index] = new Vec3(x,y,z); col[index] = defaultColor; return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { col[index] = new float[]{r/255f,g/255f,b/255f,a/255f}; return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int uv1, int uv2) { return this; }
        @Override public VertexConsumer m_7120_(int uv1, int uv2) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }

        @Override public void m_5752_() {
            // A vertex with neither its own colour nor a default becomes opaque white.
            if (col[index] == null) col[index] = new float[]{1f,1f,1f,1f};
            if (++index == 4) { emit(); index = 0; }
        }

        public void m_7404_(int r, int g, int b, int a) {
            defaultColor = new float[]{r/255f,g/255f,b/255f,a/255f};
        }

        public void m_141991_() {
            defaultColor = null;
        }

        private void emit() {
            if (support) {
                // Support mode skips the halos and redraws the quad at 28% of its alpha.
                for (int i = 0; i < 4; i++) vertex(pos[i], col[i], 0.28f, 0f);
                return;
            }
            // Edges 0–1 and 3–2 give the two centre points, and the wider edge sets radius; halos
            // are skipped when the quad has no width or its centres coincide.
            Vec3 centerA = pos[0].m_165921_(pos[1], 0.5), centerB = pos[3].m_165921_(pos[2], 0.5);
            double radius = Math.max(pos[0].m_82554_(pos[1]), pos[3].m_82554_(pos[2]));
            if (radius > 1.0e-5 && centerA.m_82557_(centerB) > 1.0e-6) {
                // Thin quads get larger halos: radius 0.02 gives core 2.0 and an outer scale of
                // min(18, 25) = 18, while radius 0.1 gives core 0.4, outer 3.6 and middle 1.32.
                double core = Math.max(0.4, Math.min(2.0, 0.04 / radius));
                halo(centerA, centerB, Math.min(core * 9.0, 1.0 + 0.48 / radius), 0.11f, 0f);
                halo(centerA, centerB, core * 3.3, 0.36f, 0f);
                halo(centerA, centerB, core, 1.0f, 0.40f);
            }
            // The original quad is drawn last, over the halos, at 20% alpha.
            for (int i = 0; i < 4; i++) vertex(pos[i], col[i], 0.20f, 0f);
        }

        private void halo(Vec3 centerA, Vec3 centerB, double scale, float alpha, float lift) {
            // Each corner is moved away from its own edge's centre by the scale factor, so a scale
            // above 1 widens the layer and below 1 narrows it.
            Vec3 a = centerA.m_82549_(pos[0].m_82546_(centerA).m_82490_(scale));
            Vec3 b = centerA.m_82549_(pos[1].m_82546_(centerA).m_82490_(scale));
            Vec3 c = centerB.m_82549_(pos[2].m_82546_(centerB).m_82490_(scale));
            Vec3 d = centerB.m_82549_(pos[3].m_82546_(centerB).m_82490_(scale));
            // Two quads are written, one on each side of the centre line; alpha is full along that
            // line and zero at the scaled corners, so each layer fades outward.
            vertex(a, col[0], 0f, lift);
            vertex(centerA, col[0], alpha, lift);
            vertex(centerB, col[3], alpha, lift);
            vertex(d, col[3], 0f, lift);
            vertex(centerA, col[1], alpha, lift);
            vertex(b, col[1], 0f, lift);
            vertex(c, col[2], 0f, lift);
            vertex(centerB, col[2], alpha, lift);
        }

        private void vertex(Vec3 p, float[] c, float alpha, float lift) {
            // Lift blends each colour channel toward 1: with lift 0.4, a channel of 0.5 becomes
            // 0.4 + 0.5 × 0.6 = 0.7. Alpha is the vertex alpha times the layer alpha.
            VertexCompat.vertex(out, (float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_)
                    .m_85950_(lift + c[0] * (1f - lift), lift + c[1] * (1f - lift),
                            lift + c[2] * (1f - lift), c[3] * alpha).m_5752_();
        }
    }
}
