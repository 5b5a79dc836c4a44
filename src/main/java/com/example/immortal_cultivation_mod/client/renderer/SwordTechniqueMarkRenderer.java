/*
 * Draws a sword-technique mark entity as glowing flat quads, in one of two looks chosen by
 * entity.mode(). CUT draws a rotated slash that flashes near tick 2 and fades out by tick 7; the
 * other mode draws spinning horizontal rings, one small sword per hit, and a repeating three-slash
 * burst when finalBurst() is set. Every shape goes through quad or quadFade into vertex, which
 * writes fixed UV, overlay, light and normal into the buffer from SpellGlowBuffers.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.entity.SwordTechniqueMarkEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class SwordTechniqueMarkRenderer extends EntityRenderer<SwordTechniqueMarkEntity> {
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    public SwordTechniqueMarkRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            SwordTechniqueMarkEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // Adding partialTick to the whole-tick counter f_19797_ lets fades and spins move smoothly
        // between ticks.
        float age = entity.f_19797_ + partialTick;
        VertexConsumer buffer = SpellGlowBuffers.get(bufferSource);
        // This push and the pop below bracket the mode's rotations so they don't carry into the
        // inherited render call.
        poseStack.m_85836_();

        if (entity.mode() == SwordTechniqueMarkEntity.Mode.CUT) {
            renderCut(entity, age, poseStack, buffer);
        } else {
            renderFate(entity, age, poseStack, buffer);
        }

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static void renderCut(
            SwordTechniqueMarkEntity entity,
            float age,
            PoseStack poseStack,
            VertexConsumer buffer
    ) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.roll()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-18f + entity.roll() * 0.18f));
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        // life falls linearly from 1 at age 0 to 0 at age 7; flash is a triangle that peaks at 1
        // when age is 2 and is zero outside 0.3..3.7, e.g. age 1 gives 1 - 1/1.7 ≈ 0.41.
        float life = Mth.m_14036_(1f - age / 7f, 0f, 1f);
        float flash = Mth.m_14036_(1f - Math.abs(age - 2f) / 1.7f, 0f, 1f);
        // A thin bright core and a wider, dimmer orange glow share one pose; between flashes the
        // glow keeps 35% of its alpha.
        slash(buffer, pose, 1.15f + flash * 0.35f, 0.025f,
                1f, 1f, 0.96f, 0.88f * life);
        slash(buffer, pose, 1.36f + flash * 0.28f, 0.09f,
                1f, 0.68f, 0.10f, 0.26f * life * (0.35f + flash));
        // The ring exists only during the flash, growing from radius 0.28 toward 0.82 as flash
        // reaches 1.
        if (flash > 0.01f) {
            ring(buffer, pose, 0.28f + flash * 0.54f, 0.025f,
                    1f, 0.82f, 0.28f, flash * 0.68f);
        }
    }

    private static void renderFate(
            SwordTechniqueMarkEntity entity,
            float age,
            PoseStack poseStack,
            VertexConsumer buffer
    ) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 4f));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // pulse is a sine wave between 0.67 and 0.97 that dims both rings together.
        float pulse = 0.82f + Mth.m_14031_(age * 0.46f) * 0.15f;
        // The rings widen with hits: 3 hits give radius 0.54, an outer ring at 0.65 and swords at
        // 0.72.
        float radius = 0.30f + entity.hitCount() * 0.08f;
        ringHorizontal(buffer, pose, radius, 0.020f,
                0.92f, 0.96f, 1f, 0.66f * pulse);
        ringHorizontal(buffer, pose, radius + 0.11f, 0.012f,
                1f, 0.72f, 0.15f, 0.32f * pulse);

        for (int rune = 0; rune < entity.hitCount(); rune++) {
            // Swords are spaced evenly round the circle, and each bobs in height with a phase
            // offset by its index.
            float angle = 6.2831855f * rune / Math.max(1, entity.hitCount());
            smallSword(buffer, pose,
                    Mth.m_14089_(angle) * (radius + 0.18f),
                    0.03f + Mth.m_14031_(age * 0.30f + rune) * 0.035f,
                    Mth.m_14031_(angle) * (radius + 0.18f),
                    angle, 0.34f, 0.90f, 0.96f, 1f, 0.80f);
        }

        if (entity.finalBurst()) {
            // burst ramps from 0 to 1 over the first 8 ticks of each 10-tick cycle, then holds at
            // 1, where the slashes and ring are fully transparent, for the last 2.
            float burst = Mth.m_14036_((age % 10f) / 8f, 0f, 1f);
            for (int cut = 0; cut < 3; cut++) {
                // Each slash pushes its own pose so its 120-degree step and tilt start from the
                // shared spin instead of stacking on the previous slash.
                poseStack.m_85836_();
                poseStack.m_252781_(Axis.f_252436_.m_252977_(cut * 120f));
                poseStack.m_252781_(Axis.f_252403_.m_252977_(-28f + cut * 25f));
                slash(buffer, poseStack.m_85850_().m_252922_(),
                        0.65f + burst * 0.75f, 0.032f,
                        1f, 0.96f, 0.78f, 0.82f * (1f - burst));
                poseStack.m_85849_();
            }
            // Uses pose captured before the loop, so this ring lies flat in the spun frame and not
            // along the last slash.
            ringHorizontal(buffer, pose, 0.38f + burst * 0.85f, 0.035f,
                    1f, 0.64f, 0.08f, 0.72f * (1f - burst));
        }
    }

    private static void smallSword(
            VertexConsumer buffer,
            Matrix4f pose,
            float cx,
            float cy,
            float cz,
            float angle,
            float length,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // dx,dz run along the blade and sx,sz across it at half-width 0.035; the shape spans -0.5
        // to +0.5 of length at height cy, full width at the back, narrowing at 0.34 and ending in
        // a point at the tip.
        float dx = Mth.m_14089_(angle) * length;
        float dz = Mth.m_14031_(angle) * length;
        float sx = -Mth.m_14031_(angle) * 0.035f;
        float sz = Mth.m_14089_(angle) * 0.035f;
        quad(buffer, pose,
                cx - dx * 0.5f - sx, cy, cz - dz * 0.5f - sz,
                cx - dx * 0.5f + sx, cy, cz - dz * 0.5f + sz,
                cx + dx * 0.34f + sx * 0.3f, cy, cz + dz * 0.34f + sz * 0.3f,
                cx + dx * 0.5f, cy, cz + dz * 0.5f,
                red, green, blue, alpha);
    }

    /**
     * Two crossed quads, one in the XY plane and one in XZ, keep the slash visible edge-on; each
     * narrows to 16% width at +halfLength, and the second is drawn at 62% alpha.
     */
    private static void slash(VertexConsumer buffer, Matrix4f pose, float halfLength,
                              float halfWidth, float red, float green, float blue, float alpha) {
        quadFade(buffer, pose, -halfLength, -halfWidth, 0f,
                halfLength, -halfWidth * 0.16f, 0f, halfLength, halfWidth * 0.16f, 0f,
                -halfLength, halfWidth, 0f, red, green, blue, alpha);
        quadFade(buffer, pose, -halfLength, 0f, -halfWidth,
                halfLength, 0f, -halfWidth * 0.16f, halfLength, 0f, halfWidth * 0.16f,
                -halfLength, 0f, halfWidth, red, green, blue, alpha * 0.62f);
    }

    /**
     * 40 segments of 9 degrees form a band from radius - width to radius + width in the XY plane;
     * ringHorizontal builds the same band in the XZ plane.
     */
    private static void ring(VertexConsumer buffer, Matrix4f pose, float radius,
                             float width, float red, float green, float blue, float alpha) {
        int segments = 40;
        for (int index = 0; index < segments; index++) {
            float a0 = 6.2831855f * index / segments;
            float a1 = 6.2831855f * (index + 1) / segments;
            quad(buffer, pose,
                    Mth.m_14089_(a0) * (radius - width), Mth.m_14031_(a0) * (radius - width), 0f,
                    Mth.m_14089_(a1) * (radius - width), Mth.m_14031_(a1) * (radius - width), 0f,
                    Mth.m_14089_(a1) * (radius + width), Mth.m_14031_(a1) * (radius + width), 0f,
                    Mth.m_14089_(a0) * (radius + width), Mth.m_14031_(a0) * (radius + width), 0f,
                    red, green, blue, alpha);
        }
    }

    private static void ringHorizontal(VertexConsumer buffer, Matrix4f pose, float radius,
                                       float width, float red, float green, float blue, float alpha) {
        int segments = 40;
        for (int index = 0; index < segments; index++) {
            float a0 = 6.2831855f * index / segments;
            float a1 = 6.2831855f * (index + 1) / segments;
            quad(buffer, pose,
                    Mth.m_14089_(a0) * (radius - width), 0f, Mth.m_14031_(a0) * (radius - width),
                    Mth.m_14089_(a1) * (radius - width), 0f, Mth.m_14031_(a1) * (radius - width),
                    Mth.m_14089_(a1) * (radius + width), 0f, Mth.m_14031_(a1) * (radius + width),
                    Mth.m_14089_(a0) * (radius + width), 0f, Mth.m_14031_(a0) * (radius + width),
                    red, green, blue, alpha);
        }
    }

    private static void quad(
            VertexConsumer buffer,
            Matrix4f pose,
            float x0, float y0, float z0,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float red, float green, float blue, float alpha
    ) {
        vertex(buffer, pose, x0, y0, z0, red, green, blue, alpha);
        vertex(buffer, pose, x1, y1, z1, red, green, blue, alpha);
        vertex(buffer, pose, x2, y2, z2, red, green, blue, alpha);
        vertex(buffer, pose, x3, y3, z3, red, green, blue, alpha);
    }

    /**
     * The first two vertices get alpha 0 and the last two the given alpha; in slash these are the
     * two long edges, so the fade runs across the blade's width, not along its length.
     */
    private static void quadFade(
            VertexConsumer buffer,
            Matrix4f pose,
            float x0, float y0, float z0,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float red, float green, float blue, float alpha
    ) {
        vertex(buffer, pose, x0, y0, z0, red, green, blue, 0f);
        vertex(buffer, pose, x1, y1, z1, red, green, blue, 0f);
        vertex(buffer, pose, x2, y2, z2, red, green, blue, alpha);
        vertex(buffer, pose, x3, y3, z3, red, green, blue, alpha);
    }

    /**
     * Every vertex gets UV 0.5, 0.5, a fixed overlay constant, light 15728880 and normal (0, 1,
     * 0), whatever plane its quad lies in.
     */
    private static void vertex(
            VertexConsumer buffer,
            Matrix4f pose,
            float x,
            float y,
            float z,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        VertexCompat.normal(
                        VertexCompat.vertex(buffer, pose, x, y, z)
                                .m_85950_(red, green, blue, alpha)
                                .m_7421_(0.5f, 0.5f)
                                .m_86008_(OverlayTexture.f_118083_)
                                .m_85969_(15728880),
                        0f, 1f, 0f)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(SwordTechniqueMarkEntity entity) {
        return WHITE_TEXTURE;
    }
}
