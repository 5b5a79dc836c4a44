/*
 * Maps a preset name to a visual Form and writes translucent geometry for spell particles, trail
 * segments and beams into a caller-supplied VertexConsumer. form picks the style. particle, strip
 * and beam are the drawing entry points, and they are built from FilamentVfx ribbons and halos
 * plus two local helpers: arc, a tapered ring of 12 ribbon segments, and facet, a diamond written
 * vertex by vertex. Colours arrive as RGBA Vector4f values whose w is scaled down for each layer,
 * giving soft outer layers and brighter cores.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Role-specific geometry and colour model for the photon spell VFX. */
final class PhotonSpellStyle {
    /**
     * BEAM and LEGACY have no case in particle's switch, so particles of those forms get only the
     * outer halo.
     */
    enum Form { FLAME, BLADE, QI, WATER, RIPPLE, FROST, PRESSURE, BURST, BEAM, LEGACY }
    private PhotonSpellStyle() {}
    /**
     * An unknown preset throws instead of falling back, so every preset name needs a case here
     * before use; a null preset throws NullPointerException from the string switch.
     */
    static Form form(String preset) {
        return switch (preset) {
            case "fireball" -> Form.FLAME;
            case "flying_sword" -> Form.BLADE;
            case "meditating" -> Form.QI;
            case "water1", "water2", "water3" -> Form.WATER;
            case "puddle" -> Form.RIPPLE;
            case "ice1", "ice2" -> Form.FROST;
            case "rage3" -> Form.PRESSURE;
            case "lingbeng" -> Form.BURST;
            case "beam" -> Form.BEAM;
            case "ball" -> Form.LEGACY;
            default -> throw new IllegalArgumentException("Unknown spell appearance: " + preset);
        };
    }

    static void particle(VertexConsumer out, Matrix4f m, Vec3 p, Vec3 camera, Vec3 right,
                         Vec3 up, double width, double height, Vector4f c, float age,
                         float seed, float life, Vec3 vel, Form type) {
        // The larger of width and height sets the scale, floored at 0.012 so very small particles
        // still show.
        double size = Math.max(0.012, Math.max(width, height));
        double phase = seed * Math.PI * 2.0 + age * 0.055;
        // fade stays at 1 while life is at most 0.8 and drops to 0 as life reaches 1; e.g. life
        // 0.9 gives (1 − 0.9) × 5 = 0.5.
        float fade = Mth.m_14036_((1.0F - life) * 5.0F, 0.0F, 1.0F);
        Vector4f tone = new Vector4f(c.x, c.y, c.z, c.w * fade);
        if (type == Form.FROST) { size *= 0.65; tone.w *= 0.28F; }
        if (type == Form.RIPPLE) tone.w *= 0.35F;
        // Projecting vel onto the right/up plane keeps the shape in the view plane, so motion
        // straight toward or away from the camera does not tilt it; a near-zero projection falls
        // back to up.
        Vec3 forward = right.m_82490_(vel.m_82526_(right)).m_82549_(up.m_82490_(vel.m_82526_(up)));
        forward = forward.m_82556_() > 1.0E-6 ? forward.m_82541_() : up;
        // side is forward turned a quarter turn within that plane; e.g. forward = right gives
        // right × 0 − up × 1 = −up.
        Vec3 side = right.m_82490_(forward.m_82526_(up)).m_82546_(up.m_82490_(forward.m_82526_(right)));
        // 外层柔光晕。
        FilamentVfx.halo(out, m, p, camera, right, up, size * 1.4,
                tone.x, tone.y, tone.z, tone.w * 0.14F);
        switch (type) {
            case FLAME -> {
                // The flame's outer facet sways sideways at twice the phase rate, by up to 0.3 of
                // size, while the bright inner facet stays on p.
                Vec3 curl = p.m_82549_(side.m_82490_(Math.sin(phase * 2.0) * size * 0.3));
                facet(out, m, curl, camera, side, forward, size * 0.55, size * 1.8, tone);
                facet(out, m, p, camera, side, forward, size * 0.2, size * 0.65, bright(tone, 0.7F));
            }
            case BLADE, BURST, PRESSURE -> {
                // Length relative to size: 2.4 for blade, 1.8 for burst and 1.1 for pressure, with
                // the inner core at 70% of that.
                double length = type == Form.BLADE ? 2.4 : type == Form.BURST ? 1.8 : 1.1;
                facet(out, m, p, camera, side, forward, size * 0.32, size * length, tone);
                facet(out, m, p, camera, side, forward, size * 0.1, size * length * 0.7, bright(tone, 0.8F));
            }
            case FROST -> {
                // a and b are a perpendicular pair in the view plane that rotates with phase, so
                // each frost flake spins; the two facets swap a and b to form a cross.
                Vec3 a = right.m_82490_(Math.cos(phase)).m_82549_(up.m_82490_(Math.sin(phase)));
                Vec3 b = right.m_82490_(-Math.sin(phase)).m_82549_(up.m_82490_(Math.cos(phase)));
                facet(out, m, p, camera, b, a, size * 0.32, size, tone);
                facet(out, m, p, camera, a, b, size * 0.13, size * 0.6, bright(tone, 0.6F));
            }
            case RIPPLE -> {
                // 只有部分粒子在水平面上画出扩散的涟漪环。
                if (seed < 0.3F) {
                    // The ring lies flat in world X/Z and grows from 0.45 × size to 2.35 × size as
                    // life goes from 0 to 1.
                    arc(out, m, p, camera, new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                        size * (0.45 + life * 1.9), phase, Math.PI * 2.0, size * 0.11, tone);
                }
            }
            case WATER -> {
                // A three-quarter ring (1.5π) starts at phase, so its gap rotates as age advances.
                arc(out, m, p, camera, right, up, size * 0.8, phase, Math.PI * 1.5, size * 0.14, tone);
                facet(out, m, p, camera, right, up, size * 0.24, size * 0.6, bright(tone, 0.5F));
            }
            case QI -> {
                Vec3 swirl = right.m_82490_(Math.cos(phase)).m_82549_(up.m_82490_(Math.sin(phase)));
                Vec3 normal = right.m_82490_(-Math.sin(phase)).m_82549_(up.m_82490_(Math.cos(phase)));
                arc(out, m, p, camera, swirl, normal, size * 0.85, 0.0, 3.6128315516282616, size * 0.17, tone);
                // The inner halo colour is lifted toward white: each channel is 0.6 + 0.4 × tone.
                FilamentVfx.halo(out, m, p, camera, right, up, size * 0.35,
                    0.6F + tone.x * 0.4F, 0.6F + tone.y * 0.4F, 0.6F + tone.z * 0.4F, tone.w * 0.55F);
            }
            default -> {}
        }
    }

    static void strip(VertexConsumer out, Matrix4f m, Vec3 camera, Vec3 previous, Vec3 current,
                      double width, float fromAge, float toAge, Vector4f first, Vector4f last) {
        // Alpha ramps up over the first quarter of age; e.g. fromAge 0.1 gives first.w × 0.4, and
        // from 0.25 on the alpha is full.
        float fromAlpha = first.w * Mth.m_14036_(fromAge * 4.0F, 0.0F, 1.0F);
        float toAlpha = last.w * Mth.m_14036_(toAge * 4.0F, 0.0F, 1.0F);
        float r = (first.x + last.x) * 0.5F;
        float g = (first.y + last.y) * 0.5F;
        float b = (first.z + last.z) * 0.5F;
        // The radius widens with mean age, from 0.15 × width at age 0 to 0.6 × width at age 1, and
        // never goes below 0.003.
        double radius = Math.max(0.003, width * (0.15 + 0.45 * ((fromAge + toAge) * 0.5)));
        // 三层条带：外层光晕、中层光晕、偏白的内核；颜色取段首尾 RGB 均值。
        FilamentVfx.ribbon(out, m, previous, current, camera, radius * 2.70, r, g, b, fromAlpha * 0.11F, toAlpha * 0.11F);
        FilamentVfx.ribbon(out, m, previous, current, camera, radius * 0.99, r, g, b, fromAlpha * 0.36F, toAlpha * 0.36F);
        FilamentVfx.ribbon(out, m, previous, current, camera, radius * 0.30,
                0.40F + r * 0.6F, 0.40F + g * 0.6F, 0.40F + b * 0.6F, fromAlpha, toAlpha);
    }

    // 光束：脉动的外层光晕、彩色层、白色内核，再加五道沿光束滑动的环。
    static void beam(VertexConsumer out, Matrix4f m, Vec3 camera, Vec3 origin, Vec3 vector,
                     double width, Vector4f c, float age) {
        // A near-zero vector cannot be normalized, so nothing is drawn.
        if (vector.m_82556_() < 1.0E-6) return;
        Vec3 axis = vector.m_82541_();
        // The reference axis switches when the beam is close to vertical, so the cross product
        // with axis never collapses to zero.
        Vec3 reference = Math.abs(axis.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = axis.m_82537_(reference).m_82541_();
        Vec3 up = axis.m_82537_(right).m_82541_();
        Vec3 far = origin.m_82549_(vector);
        // The outer layer's width pulses by ±6%.
        double pulse = 1.0 + Math.sin(age * 0.16) * 0.06;
        FilamentVfx.ribbon(out, m, origin, far, camera, width * 2.40 * pulse,
            c.x, c.y, c.z, c.w * 0.15F, c.w * 0.15F);
        FilamentVfx.ribbon(out, m, origin, far, camera, width * 0.80, c.x, c.y, c.z, c.w * 0.70F, c.w * 0.70F);
        FilamentVfx.ribbon(out, m, origin, far, camera, width * 0.20, 1.0F, 1.0F, 1.0F, c.w, c.w);
        for (int i = 0; i < 5; i++) {
            // The five rings start a fifth of the length apart, slide toward the far end as age
            // grows and wrap back; e.g. ring 2 at age 25 sits at 0.4 + 0.3 = 0.7 of the length.
            double fraction = (i / 5.0 + age * 0.012) % 1.0;
            Vector4f mark = new Vector4f(c);
            // sin(fraction × π) makes each ring invisible at both ends and brightest (0.65 × c.w)
            // at the midpoint, which hides the jump when a ring wraps.
            mark.w *= (float) (Math.sin(fraction * Math.PI) * 0.65);
            // Rings also widen from 1.5 × width at the origin to 3.5 × width at the far end.
            arc(out, m, origin.m_82549_(vector.m_82490_(fraction)), camera, right, up,
                width * (1.5 + fraction * 2.0), 0.0, Math.PI * 2.0, width * 0.14, mark);
        }
    }

    /**
     * Pulls RGB 55% of the way toward white and scales alpha by blend, which gives the paler inner
     * cores.
     */
    private static Vector4f bright(Vector4f c, float blend) {
        return new Vector4f(0.55F + c.x * 0.45F, 0.55F + c.y * 0.45F,
                            0.55F + c.z * 0.45F, c.w * blend);
    }

    /**
     * Splits the sweep into 12 ribbon segments in the plane of a and b; the sine taper gives zero
     * alpha at the arc's start and end, so even a full ring has no bright seam.
     */
    private static void arc(VertexConsumer out, Matrix4f m, Vec3 center, Vec3 camera,
                            Vec3 a, Vec3 b, double radius, double start, double sweep,
                            double width, Vector4f c) {
        for (int i = 0; i < 12; i++) {
            double af = start + sweep * i / 12.0;
            double bf = start + sweep * (i + 1) / 12.0;
            Vec3 p = center.m_82549_(a.m_82490_(Math.cos(af) * radius)).m_82549_(b.m_82490_(Math.sin(af) * radius));
            Vec3 q = center.m_82549_(a.m_82490_(Math.cos(bf) * radius)).m_82549_(b.m_82490_(Math.sin(bf) * radius));
            // 逐段渐变 —— 弧中段最亮，往两端渐隐。
            float taper0 = (float) Math.sin(Math.PI * i / 12.0) * c.w;
            float taper1 = (float) Math.sin(Math.PI * (i + 1) / 12.0) * c.w;
            FilamentVfx.ribbon(out, m, p, q, camera, width,
                c.x, c.y, c.z, taper0, taper1);
        }
    }

    private static void facet(VertexConsumer out, Matrix4f m, Vec3 center, Vec3 camera,
                              Vec3 side, Vec3 forward, double width, double length, Vector4f c) {
        // 菱形面片：中心不透明，四个顶点几乎透明。
        Vec3 proxy = center.m_82546_(camera);
        // The tips sit length ahead, width to each side and 0.65 × length behind, so the diamond
        // is longer in front than behind.
        Vec3[] r = new Vec3[] {
            proxy.m_82549_(forward.m_82490_(length)),
            proxy.m_82549_(side.m_82490_(width)),
            proxy.m_82546_(forward.m_82490_(length * 0.65)),
            proxy.m_82546_(side.m_82490_(width))
        };
        // Each pass writes four vertices with the centre repeated, making a quad that collapses
        // into one triangle; the output therefore stays in groups of four.
        for (int i = 0; i < 4; i++) {
            vertex(out, m, proxy, c, 1.0F);
            vertex(out, m, r[i], c, 0.04F);
            vertex(out, m, r[(i + 1) % 4], c, 0.04F);
            vertex(out, m, proxy, c, 1.0F);
        }
    }

    /**
     * Alpha is the colour's w times the per-vertex factor, clamped to [0, 1] before writing.
     */
    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, Vector4f c, float alpha) {
        VertexCompat.vertex(out, m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(c.x, c.y, c.z, Mth.m_14036_(c.w * alpha, 0.0F, 1.0F)).m_5752_();
    }
}
