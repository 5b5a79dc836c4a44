/*
 * Builds additive glow geometry for the mod's filament effects and the two render types used to
 * draw it. Both render types use the same quad format, additive blend, depth test and culling
 * settings and differ only in output target; WORLD_TARGET switches targets only when
 * useFabulousSceneTarget holds. ribbon, bladeStrip and halo write camera-relative quads into a
 * caller's vertex consumer and return how many quads they wrote. Every shape puts its alpha on its
 * core and zero alpha on its outer edges, so with additive blending it fades softly, and every
 * vertex passes through a helper that clamps alpha to 0..1.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FilamentVfx {
    /**
     * Unit-circle table for 17 angles in steps of pi/8; entry 16 equals entry 0, so halo can read
     * i + 1 up to 16 without wrapping.
     */
    private static final double[] HALO_COS = new double[17];
    private static final double[] HALO_SIN = new double[17];
    // Additive color blending that leaves the destination alpha untouched
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
            new RenderStateShard.TransparencyStateShard("cultivation_additive_preserve_alpha", () -> {
                RenderSystem.enableBlend();
                // Color is added as source times source alpha, while the alpha factors ZERO and
                // ONE keep the destination alpha.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO,
                        GlStateManager.DestFactor.ONE);
            }, () -> {
                // Teardown restores blending off and the default blend function, so later render
                // types do not inherit additive blending.
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    /**
     * Setup and teardown act only when useFabulousSceneTarget holds, and teardown then hands over
     * to RenderStates.PARTICLES_TARGET; otherwise the current target is left as it is.
     */
    static final RenderStateShard.OutputStateShard WORLD_TARGET =
            new RenderStateShard.OutputStateShard("cultivation_world_depth", () -> {
                if (useFabulousSceneTarget()) Minecraft.m_91087_().m_91385_().m_83947_(false);
            }, () -> {
                if (useFabulousSceneTarget()) RenderStates.PARTICLES_TARGET.m_110185_();
            });
    static final RenderType TYPE = createType("cultivation_glow_filaments", WORLD_TARGET);
    /**
     * Same state as TYPE except for the output target, RenderStates.MAIN_TARGET.
     */
    static final RenderType ENTITY_TYPE = createType("cultivation_entity_glow", RenderStates.MAIN_TARGET);

    static {
        for (int i = 0; i <= 16; i++) {
            double angle = Math.PI * i / 8.0;
            HALO_COS[i] = Math.cos(angle);
            HALO_SIN[i] = Math.sin(angle);
        }
    }

    private FilamentVfx() {}

    /**
     * Both conditions must hold, so while a shader pack is active WORLD_TARGET leaves the target
     * alone.
     */
    private static boolean useFabulousSceneTarget() {
        return Minecraft.m_91085_() && !ShaderPackCompatibility.isShaderPackActive();
    }

    private static RenderType createType(String name, RenderStateShard.OutputStateShard target) {
        // A quad render type with a buffer size of 1 << 18 (262144); the shader, additive
        // transparency, LEQUAL depth test, color write, no culling and the given output target
        // make up the shared state.
        return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 18,
                false, false, RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                        .m_110685_(ADDITIVE)
                        .m_110663_(RenderStates.LEQUAL_DEPTH_TEST)
                        .m_110687_(RenderStates.COLOR_WRITE)
                        .m_110661_(RenderStates.NO_CULL)
                        .m_110675_(target)
                        .m_110691_(false));
    }

    // Camera-facing ribbon from a to b that fades out towards its edges and pointed ends
    static int ribbon(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 camera,
                      double width, float r, float g, float blue, float alphaA, float alphaB) {
        Vec3 direction = b.m_82546_(a);
        // Writes nothing and returns 0 for a segment shorter than 0.001 (squared length under
        // 1e-6) or when the two alphas together are nearly invisible.
        if (direction.m_82556_() < 1.0e-6 || alphaA + alphaB <= 0.001) return 0;
        Vec3 toCamera = a.m_165921_(b, 0.5).m_82546_(camera);
        // The side vector is perpendicular to both the segment and the line of sight, which keeps
        // the ribbon facing the camera; when the two are parallel the result vanishes and
        // CultivationFlightTrail.side supplies a fallback.
        Vec3 side = direction.m_82537_(toCamera);
        if (side.m_82556_() < 1.0e-6) side = CultivationFlightTrail.side(direction, null);
        side = side.m_82541_().m_82490_(width);

        // Positions are made relative to the camera before the cast to float in vertex, which
        // keeps precision for points far from the world origin.
        double ax = a.f_82479_ - camera.f_82479_, ay = a.f_82480_ - camera.f_82480_, az = a.f_82481_ - camera.f_82481_;
        double bx = b.f_82479_ - camera.f_82479_, by = b.f_82480_ - camera.f_82480_, bz = b.f_82481_ - camera.f_82481_;
        // Two body quads meet along the line from a to b, one on each side; each fades from alphaA
        // or alphaB on that line to 0 at width away from it.
        vertex(out, matrix, ax - side.f_82479_, ay - side.f_82480_, az - side.f_82481_, r, g, blue, 0.0F);
        vertex(out, matrix, ax, ay, az, r, g, blue, alphaA);
        vertex(out, matrix, bx, by, bz, r, g, blue, alphaB);
        vertex(out, matrix, bx - side.f_82479_, by - side.f_82480_, bz - side.f_82481_, r, g, blue, 0.0F);
        vertex(out, matrix, ax, ay, az, r, g, blue, alphaA);
        vertex(out, matrix, ax + side.f_82479_, ay + side.f_82480_, az + side.f_82481_, r, g, blue, 0.0F);
        vertex(out, matrix, bx + side.f_82479_, by + side.f_82480_, bz + side.f_82481_, r, g, blue, 0.0F);
        vertex(out, matrix, bx, by, bz, r, g, blue, alphaB);

        // Each end gets a pointed cap of two triangles reaching width past the end along the
        // segment, each written as a quad with the end point repeated.
        Vec3 extension = direction.m_82541_().m_82490_(width);
        for (int end = 0; end < 2; end++) {
            double cx = end == 0 ? ax : bx, cy = end == 0 ? ay : by, cz = end == 0 ? az : bz;
            double sign = end == 0 ? -1.0 : 1.0;
            double tx = cx + extension.f_82479_ * sign, ty = cy + extension.f_82480_ * sign,
                    tz = cz + extension.f_82481_ * sign;
            float alpha = end == 0 ? alphaA : alphaB;
            for (int edge = -1; edge <= 1; edge += 2) {
                vertex(out, matrix, cx, cy, cz, r, g, blue, alpha);
                vertex(out, matrix, cx + side.f_82479_ * edge, cy + side.f_82480_ * edge, cz + side.f_82481_ * edge,
                        r, g, blue, 0.0F);
                vertex(out, matrix, tx, ty, tz, r, g, blue, 0.0F);
                vertex(out, matrix, cx, cy, cz, r, g, blue, alpha);
            }
        }
        // Two body quads plus two cap quads at each end give 6.
        return 6;
    }

    /**
     * Like the ribbon body, but the caller supplies the side vector and it is scaled separately at
     * each end, so the strip tapers from widthA to widthB; there are no caps and no early exit,
     * and the 2 quads are always written.
     */
    static int bladeStrip(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 camera, Vec3 side,
                          double widthA, double widthB, float r, float g, float blue, float alphaA, float alphaB) {
        Vec3 ac = a.m_82546_(camera), bc = b.m_82546_(camera);
        Vec3 aSide = side.m_82490_(widthA), bSide = side.m_82490_(widthB);
        vertex(out, matrix, ac.m_82546_(aSide), r, g, blue, 0.0F);
        vertex(out, matrix, ac, r, g, blue, alphaA);
        vertex(out, matrix, bc, r, g, blue, alphaB);
        vertex(out, matrix, bc.m_82546_(bSide), r, g, blue, 0.0F);
        vertex(out, matrix, ac, r, g, blue, alphaA);
        vertex(out, matrix, ac.m_82549_(aSide), r, g, blue, 0.0F);
        vertex(out, matrix, bc.m_82549_(bSide), r, g, blue, 0.0F);
        vertex(out, matrix, bc, r, g, blue, alphaB);
        return 2;
    }

    // Sixteen-segment disc in the plane spanned by right and up, fading from the center outwards
    static int halo(VertexConsumer out, Matrix4f matrix, Vec3 center, Vec3 camera,
                    Vec3 right, Vec3 up, double size, float r, float g, float b, float alpha) {
        // Camera-relative center; right and up are used as given, so their lengths stretch the
        // disc along each axis.
        double cx = center.f_82479_ - camera.f_82479_, cy = center.f_82480_ - camera.f_82480_,
                cz = center.f_82481_ - camera.f_82481_;
        for (int i = 0; i < 16; i++) {
            double pc = HALO_COS[i] * size, ps = HALO_SIN[i] * size;
            double qc = HALO_COS[i + 1] * size, qs = HALO_SIN[i + 1] * size;
            // Segment i spans angles i * pi/8 to (i + 1) * pi/8, written as a quad with the center
            // repeated, so 16 segments close the circle.
            vertex(out, matrix, cx, cy, cz, r, g, b, alpha);
            vertex(out, matrix, cx + right.f_82479_ * pc + up.f_82479_ * ps, cy + right.f_82480_ * pc + up.f_82480_ * ps,
                    cz + right.f_82481_ * pc + up.f_82481_ * ps, r, g, b, 0.0F);
            vertex(out, matrix, cx + right.f_82479_ * qc + up.f_82479_ * qs, cy + right.f_82480_ * qc + up.f_82480_ * qs,
                    cz + right.f_82481_ * qc + up.f_82481_ * qs, r, g, b, 0.0F);
            vertex(out, matrix, cx, cy, cz, r, g, b, alpha);
        }
        return 16;
    }

    /**
     * Clamping alpha lets callers pass faded values outside 0..1 without producing invalid colors.
     */
    private static void vertex(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                               float r, float g, float b, float alpha) {
        VertexCompat.vertex(out, matrix, (float) x, (float) y, (float) z)
                .m_85950_(r, g, b, Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 point,
                               float r, float g, float b, float alpha) {
        VertexCompat.vertex(out, matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }
}
