/*
 * Draws a ward entity as untextured translucent geometry made of rings, beams and triangles, and
 * picks one of four layouts from ward.kind(); two of those kinds also get a textured paper quad.
 * The draw method works out an animation clock and an end-of-life fade once per call and passes
 * both to each layout, so every piece pulses and fades together. The layouts share the helpers
 * ring, beam and triangle, which all end in vertex and write their shapes as groups of four
 * vertices into one buffer. The paper methods request their own TALISMAN buffer and put their pose
 * changes between m_85836_ and m_85849_, so the caller's pose is left as it was.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TalismanWardRenderer extends EntityRenderer<TalismanWardEntity> {
    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");
    private static final ResourceLocation TALISMAN =
            new ResourceLocation("immortal_cultivation_mod", "textures/item/talisman.png");

    /**
     * The inherited f_114477_ is set to zero here, while the badger renderer sets the same field
     * to 1.20.
     */
    public TalismanWardRenderer(EntityRendererProvider.Context context) { super(context); this.f_114477_ = 0; }

    @Override
    public void m_7392_(TalismanWardEntity ward, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        Matrix4f mat = pose.m_85850_().m_252922_();
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_234338_(WHITE));
        // age is ward.f_19797_ plus partial, and it is the single clock behind every sine phase,
        // rotation and growth ramp below.
        float age = ward.f_19797_ + partial;
        // fade stays at 1 until ageProgress passes 0.9, then drops linearly to 0 at 1.0. For
        // example, ageProgress 0.95 gives 1 - 0.05 / 0.1 = 0.5, and the clamp holds the result
        // within 0 to 1 on both sides.
        float fade = Mth.m_14036_(1.0F - Math.max(0.0F, ward.ageProgress(partial) - 0.9F) / 0.1F, 0.0F, 1.0F);
        // mat and buffer are taken before any case runs, so the white shapes use the pose as it
        // arrived, and the paper methods build their own matrix afterwards.
        switch (ward.kind()) {
            case SUPPRESSION -> {
                renderSuppression(buffer, mat, age, fade);
                renderAnchoredPaper(pose, buffers, age, fade);
            }
            case FIVE_MOUNTAINS -> renderMountains(buffer, mat, age, fade);
            case LIGHTNING_STAIN -> renderStain(buffer, mat, age, fade);
            case FORBIDDEN_AIR -> {
                renderForbiddenAir(buffer, mat, age, fade);
                renderGroundPaper(pose, buffers, fade);
            }
        }
    }

    /**
     * Lays a 0.68 by 1.24 quad flat in the horizontal plane, lifted 0.028 so it sits above the
     * ring layer at 0.01. It is tinted amber, uses fade as its alpha and has an upward normal.
     */
    private static void renderGroundPaper(PoseStack pose, MultiBufferSource buffers, float fade) {
        pose.m_85836_();
        pose.m_85837_(0.0D, 0.028D, 0.0D);
        Matrix4f mat = pose.m_85850_().m_252922_();
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_234338_(TALISMAN));
        float width = 0.34F;
        float depth = 0.62F;
        float r = 0.82F;
        float g = 0.63F;
        float b = 0.24F;
        // The corners go round the quad in order, with v = 1 on the -depth edge and v = 0 on the
        // +depth edge, so the top of the texture faces +Z.
        VertexCompat.normal(VertexCompat.vertex(buffer, mat, -width, 0.0F, -depth)
                        .m_85950_(r, g, b, fade).m_7421_(0.0F, 1.0F)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0.0F, 1.0F, 0.0F).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(buffer, mat, width, 0.0F, -depth)
                        .m_85950_(r, g, b, fade).m_7421_(1.0F, 1.0F)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0.0F, 1.0F, 0.0F).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(buffer, mat, width, 0.0F, depth)
                        .m_85950_(r, g, b, fade).m_7421_(1.0F, 0.0F)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0.0F, 1.0F, 0.0F).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(buffer, mat, -width, 0.0F, depth)
                        .m_85950_(r, g, b, fade).m_7421_(0.0F, 0.0F)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0.0F, 1.0F, 0.0F).m_5752_();
        pose.m_85849_();
    }

    /**
     * Draws an upright 0.68 by 1.24 paper at 1.25 above the entity, bobbing by up to 0.035 with
     * sin(age * 0.08) and rotated by this.f_114476_.m_253208_(). Because it reads that instance
     * field, this is the only helper here that is not static.
     */
    private void renderAnchoredPaper(PoseStack pose, MultiBufferSource buffers, float age, float fade) {
        pose.m_85836_();
        pose.m_85837_(0D, 1.25D + Mth.m_14031_(age * 0.08F) * 0.035D, 0D);
        pose.m_252781_(this.f_114476_.m_253208_());
        Matrix4f mat = pose.m_85850_().m_252922_();
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_234338_(TALISMAN));
        float width = 0.34F, height = 0.62F;
        paperVertex(buffer, mat, -width, -height, 0.0F, 1.0F, fade);
        paperVertex(buffer, mat, width, -height, 1.0F, 1.0F, fade);
        paperVertex(buffer, mat, width, height, 1.0F, 0.0F, fade);
        paperVertex(buffer, mat, -width, height, 0.0F, 0.0F, fade);
        pose.m_85849_();
    }

    /**
     * Writes one paper corner with a pale yellow tint, alpha fade, normal +Z and the same packed
     * light constant used everywhere else.
     */
    private static void paperVertex(VertexConsumer buffer, Matrix4f mat, float x, float y,
                                    float u, float v, float fade) {
        VertexCompat.normal(VertexCompat.vertex(buffer, mat, x, y, 0.0F)
                        .m_85950_(1.0F, 0.94F, 0.68F, fade).m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0.0F, 0.0F, 1.0F).m_5752_();
    }

    /**
     * The outer ring at radius 6 breathes by ±0.035 on sin(age * 0.31), and the inner ring at 3.2
     * stays fixed and fainter.
     */
    private static void renderSuppression(VertexConsumer buffer, Matrix4f mat, float age, float fade) {
        float pulse = Mth.m_14031_(age * 0.31F) * 0.035F;
        ring(buffer, mat, 6.0F + pulse, 0.055F, 0.72F, 0.55F, 0.18F, 0.42F * fade);
        ring(buffer, mat, 3.2F, 0.03F, 0.92F, 0.76F, 0.35F, 0.24F * fade);
        // Places four posts at 0, 90, 180 and 270 degrees, each 3.15 from the centre. Each post
        // gets a 2.8 tall rising beam and a thinner ground beam running from Vec3.f_82478_ to its
        // base.
        for (int i = 0; i < 4; i++) {
            float angle = i * (float) (Math.PI / 2.0D);
            Vec3 dir = new Vec3(Mth.m_14089_(angle) * 3.15D, 0.02D, Mth.m_14031_(angle) * 3.15D);
            beam(buffer, mat, dir, dir.m_82520_(0D, 2.8D, 0D), 0.026F, 0.87F, 0.68F, 0.22F, 0.62F * fade);
            beam(buffer, mat, Vec3.f_82478_, dir, 0.018F, 0.76F, 0.56F, 0.18F, 0.30F * fade);
        }
    }

    private static void renderMountains(VertexConsumer buffer, Matrix4f mat, float age, float fade) {
        // pressure swings between 0.62 and 0.78 and scales the alpha of the mountains.
        float pressure = 0.7F + Mth.m_14031_(age * 0.08F) * 0.08F;
        for (int i = 0; i < 5; i++) {
            // Sets five mountains 72 degrees apart, and the whole set turns by 0.002 radians per
            // unit of age.
            float angle = 6.2831855F * i / 5.0F + age * 0.002F;
            Vec3 direction = new Vec3(Mth.m_14089_(angle), 0D, Mth.m_14031_(angle));
            // tangent is direction turned a quarter turn in the horizontal plane, and it spreads
            // each mountain's feet sideways.
            Vec3 tangent = new Vec3(-direction.f_82481_, 0D, direction.f_82479_);
            Vec3 base = direction.m_82490_(2.25D).m_82520_(0D, 1.05D, 0D);
            // The feet sit 0.48 to either side of base and 0.44 below it, and the peak is 0.62
            // above base, which gives a triangle 0.96 wide and 1.06 tall.
            Vec3 west = base.m_82549_(tangent.m_82490_(-0.48D)).m_82520_(0D, -0.44D, 0D);
            Vec3 east = base.m_82549_(tangent.m_82490_(0.48D)).m_82520_(0D, -0.44D, 0D);
            Vec3 peak = base.m_82520_(0D, 0.62D, 0D);
            triangle(buffer, mat, west, east, peak, 0.72F, 0.52F, 0.18F, pressure * fade);
            // Draws the same triangle again with its first two corners swapped, in a lighter
            // colour and at 0.55 of the alpha, so the reversed winding is drawn as well.
            triangle(buffer, mat, east, west, peak, 0.96F, 0.78F, 0.32F, pressure * 0.55F * fade);
            beam(buffer, mat, Vec3.f_82478_, direction.m_82490_(2.25D), 0.025F, 0.60F, 0.40F, 0.12F, 0.42F * fade);
        }
        ring(buffer, mat, 1.18F, 0.035F, 0.88F, 0.67F, 0.24F, 0.42F * fade);
    }

    private static void renderStain(VertexConsumer buffer, Matrix4f mat, float age, float fade) {
        // Eighteen wedges fan out from center to form a dark, ragged disc just above the ground.
        int rings = 18;
        Vec3 center = new Vec3(0D, 0.006D, 0D);
        for (int i = 0; i < rings; i++) {
            float a0 = 6.2831855F * i / rings;
            float a1 = 6.2831855F * (i + 1) / rings;
            // (i * 17 & 3) gives 0, 1, 2, 3 for i = 0 to 3, which makes radii 0.82, 0.91, 1.00 and
            // 1.09. wobble2 uses the same formula on i + 1, so wedge 1's far edge and wedge 2's
            // near edge both come from 34 & 3 = 2 and meet at 1.00.
            float wobble = 0.82F + (i * 17 & 3) * 0.09F;
            float wobble2 = 0.82F + ((i + 1) * 17 & 3) * 0.09F;
            triangle(buffer, mat, center,
                    new Vec3(Mth.m_14089_(a0) * wobble, 0.006D, Mth.m_14031_(a0) * wobble),
                    new Vec3(Mth.m_14089_(a1) * wobble2, 0.006D, Mth.m_14031_(a1) * wobble2),
                    0.035F, 0.04F, 0.05F, 0.72F * fade);
        }
        // Seven pale blue branches of length 1.35 radiate from center, drawn at twice the disc's
        // height and turning slowly with age.
        for (int branch = 0; branch < 7; branch++) {
            float angle = branch * 6.2831855F / 7.0F + age * 0.001F;
            beam(buffer, mat, center,
                    new Vec3(Mth.m_14089_(angle) * 1.35D, 0.012D, Mth.m_14031_(angle) * 1.35D),
                    0.022F, 0.40F, 0.62F, 1.0F, 0.34F * fade);
        }
    }

    private static void renderForbiddenAir(VertexConsumer buffer, Matrix4f mat, float age, float fade) {
        float radius = 24.0F;
        // rise grows from 0 to 1 over the first 6 units of age and scales every ring and glyph
        // radius, so the circle expands into place. At age 3 the outer ring has radius 12.
        float rise = Mth.m_14036_(age / 6.0F, 0.0F, 1.0F);
        float glyphGlow = 0.80F + Mth.m_14031_(age * 0.14F) * 0.12F;
        ring(buffer, mat, radius * rise, 0.085F, 0.66F, 0.47F, 0.12F, 0.50F * fade);
        // Draws three inner rings at a quarter, a half and three quarters of the outer radius (6,
        // 12 and 18 once rise is 1). Their alpha grows outward: 0.165, 0.19 and 0.215 times fade.
        for (int i = 1; i <= 3; i++) {
            ring(buffer, mat, radius * i / 4.0F * rise, 0.032F, 0.78F, 0.57F, 0.17F, (0.14F + i * 0.025F) * fade);
        }
        // Sixteen glyph triangles sit at 0.915 of the radius (21.96 at full size). Each is 0.92
        // wide along the tangent with its tip 0.74 further out, and its alpha pulses with
        // glyphGlow between 0.68 and 0.92.
        for (int i = 0; i < 16; i++) {
            float angle = i * 6.2831855F / 16.0F;
            Vec3 outward = new Vec3(Mth.m_14089_(angle), 0D, Mth.m_14031_(angle));
            Vec3 tangent = new Vec3(-outward.f_82481_, 0D, outward.f_82479_);
            Vec3 glyphCenter = outward.m_82490_(radius * 0.915D * rise);
            triangle(buffer, mat, glyphCenter.m_82549_(tangent.m_82490_(-0.46D)),
                    glyphCenter.m_82549_(tangent.m_82490_(0.46D)),
                    glyphCenter.m_82549_(outward.m_82490_(0.74D)),
                    0.74F, 0.54F, 0.17F, 0.34F * glyphGlow * fade);
        }
        for (int i = 0; i < 20; i++) {
            float angle = i * 2.3999631F + 0.7F;
            // The strand radius is 3 plus ((i * 37) % 71) / 71 of 19.5, so i = 0 gives 3, i = 1
            // about 13.16 and i = 2 about 3.82, never more than about 22.2. The tops cycle through
            // heights 9, 12, 15 and 18 with i % 4, and the strands ignore rise.
            float r = 3.0F + ((i * 37) % 71) / 71.0F * (radius - 4.5F);
            Vec3 top = new Vec3(Mth.m_14089_(angle) * r, 9.0D + (i % 4) * 3.0D, Mth.m_14031_(angle) * r);
            Vec3 bottom = new Vec3(top.f_82479_, 0.08D, top.f_82481_);
            // Each beam runs from top to bottom, so a strand is brightest at the top and fades out
            // near the ground.
            beam(buffer, mat, top, bottom, 0.012F, 0.78F, 0.60F, 0.24F, 0.075F * fade);
        }
    }

    private static void ring(VertexConsumer buffer, Matrix4f mat, float radius, float width,
                             float red, float green, float blue, float alpha) {
        // The segment count is ceil(radius * 6) held between 64 and 192, so radius 3.2 or 6 gives
        // 64 and radius 24 gives 144. Each segment is a quad from radius - width to radius + width
        // at height 0.01, with full alpha on the inner edge and 0.35 of it on the outer edge.
        int segments = Mth.m_14045_(Mth.m_14167_(radius * 6.0F), 64, 192);
        for (int i = 0; i < segments; i++) {
            float a0 = 6.2831855F * i / segments;
            float a1 = 6.2831855F * (i + 1) / segments;
            vertex(buffer, mat, new Vec3(Mth.m_14089_(a0) * (radius - width), 0.01D, Mth.m_14031_(a0) * (radius - width)), red, green, blue, alpha);
            vertex(buffer, mat, new Vec3(Mth.m_14089_(a1) * (radius - width), 0.01D, Mth.m_14031_(a1) * (radius - width)), red, green, blue, alpha);
            vertex(buffer, mat, new Vec3(Mth.m_14089_(a1) * (radius + width), 0.01D, Mth.m_14031_(a1) * (radius + width)), red, green, blue, alpha * 0.35F);
            vertex(buffer, mat, new Vec3(Mth.m_14089_(a0) * (radius + width), 0.01D, Mth.m_14031_(a0) * (radius + width)), red, green, blue, alpha * 0.35F);
        }
    }

    /**
     * Builds a flat strip 2 * width wide from from to to, with full alpha at from and zero at to.
     * side comes from forward and the vertical axis. For a vertical beam, such as the posts and
     * strands, side comes out near zero, so (1, 0, 0) is used instead.
     */
    private static void beam(VertexConsumer buffer, Matrix4f mat, Vec3 from, Vec3 to,
                              float width, float red, float green, float blue, float alpha) {
        Vec3 forward = to.m_82546_(from).m_82541_();
        Vec3 side = forward.m_82537_(new Vec3(0D, 1D, 0D));
        if (side.m_82556_() < 0.001D) side = new Vec3(1D, 0D, 0D);
        side = side.m_82541_().m_82490_(width);
        vertex(buffer, mat, from.m_82546_(side), red, green, blue, alpha);
        vertex(buffer, mat, from.m_82549_(side), red, green, blue, alpha);
        vertex(buffer, mat, to.m_82549_(side), red, green, blue, 0.0F);
        vertex(buffer, mat, to.m_82546_(side), red, green, blue, 0.0F);
    }

    /**
     * Writes four vertices like the other shapes, keeping every helper in groups of four. A helper
     * that wrote three would shift the corners of every later shape in the buffer.
     */
    private static void triangle(VertexConsumer buffer, Matrix4f mat, Vec3 a, Vec3 b, Vec3 c,
                                 float red, float green, float blue, float alpha) {
        vertex(buffer, mat, a, red, green, blue, alpha);
        vertex(buffer, mat, b, red, green, blue, alpha);
        vertex(buffer, mat, c, red, green, blue, alpha);
        // 四边形模式下重复末顶点以绘制三角形。
        vertex(buffer, mat, c, red, green, blue, alpha);
    }

    /**
     * Every shape vertex samples WHITE at the fixed point (0.5, 0.5), so colour and alpha come
     * only from the values passed in. The normal points up and the light uses the same packed
     * constant as the paper.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f mat, Vec3 point,
                                float red, float green, float blue, float alpha) {
        VertexCompat.normal(VertexCompat.vertex(buffer, mat, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880), 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /**
     * The drawing above picks its WHITE or TALISMAN buffers itself, and this method returns WHITE.
     */
    @Override public ResourceLocation m_5478_(TalismanWardEntity entity) { return WHITE; }
}
