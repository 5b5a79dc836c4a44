/*
 * Draws a burning paper talisman as a square that turns to face its owner and burns upward from
 * the bottom as burnProgress rises. The remaining paper, a charred band, two glow strips and
 * flickering flame tongues are drawn at one wobbling burn line, which all of them take from
 * burnEdgeY. For the marking kind it also draws a dashed glowing link to the target and lights
 * rune strokes one at a time. m_7392_ interpolates positions, rotates the pose once about the
 * vertical axis, and passes that single matrix to the paper, rune and burn helpers; the link uses
 * the matrix from before the rotation.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.TalismanActivationEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TalismanActivationRenderer extends EntityRenderer<TalismanActivationEntity> {
    /**
     * The paper width is split into this many columns, and the burn edge is sampled at indices
     * 0..EDGE_SEGMENTS. Raising it gives a finer edge but emits more quads in every layer.
     */
    private static final int EDGE_SEGMENTS = 12;
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "immortal_cultivation_mod", "textures/item/talisman.png");
    /**
     * The glow layers use this texture so that their colour comes only from the vertex colours.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    public TalismanActivationRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0f;
    }

    @Override
    public void m_7392_(TalismanActivationEntity entity, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        // With no owner nothing is drawn, and the super call at the end is skipped too.
        Player owner = entity.owner();
        if (owner == null) {
            return;
        }

        // Each coordinate is blended by partialTick between its previous-tick value and its
        // current value, so the paper moves smoothly between ticks.
        Vec3 particlePosition = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
        // The aim point is 58% of the owner's height above its feet.
        Vec3 ownerPosition = new Vec3(
                Mth.m_14139_(partialTick, owner.f_19854_, owner.m_20185_()),
                Mth.m_14139_(partialTick, owner.f_19855_, owner.m_20186_()) + owner.m_20206_() * 0.58D,
                Mth.m_14139_(partialTick, owner.f_19856_, owner.m_20189_()));
        Vec3 towardOwner = ownerPosition.m_82546_(particlePosition);
        // Only the horizontal X/Z offset is used, so the paper turns about the Y axis and never
        // tilts up or down.
        float faceYaw = (float) Math.toDegrees(Mth.m_14136_(towardOwner.f_82479_, towardOwner.f_82481_));
        float progress = entity.burnProgress(partialTick);
        float radius = 0.46f;
        // At 0.999 the talisman counts as fully burnt, and neither the paper nor the link is
        // drawn.
        if (progress >= 0.999f) {
            return;
        }

        // This is drawn with the matrix from before the push and rotation, because its offsets are
        // world-space and must not be turned by faceYaw.
        if (entity.kind() == UtilityTalismanItem.Kind.MARK_ENTITY) {
            renderMarkingLink(entity, partialTick, particlePosition,
                    poseStack.m_85850_().m_252922_(), buffer);
        }

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(faceYaw));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        renderRemainingPaper(entity, partialTick, progress, radius, pose, buffer);
        if (entity.kind() == UtilityTalismanItem.Kind.MARK_ENTITY) {
            renderMarkingRunes(entity, partialTick, radius, pose, buffer);
        }
        // At near-zero progress the burn line sits on the bottom edge, so the char and flames are
        // skipped.
        if (progress > 0.001f) {
            renderBurnFront(entity, partialTick, progress, radius, pose, buffer);
        }
        poseStack.m_85849_();
        // The super call gets the full-bright light value rather than packedLight.
        super.m_7392_(entity, yaw, partialTick, poseStack, buffer, 0xF000F0);
    }

    /**
     * Builds a frame from the paper-to-target direction and two perpendicular axes, then draws
     * dashed ribbons in two crossed planes so the link stays visible from any viewing angle.
     */
    private static void renderMarkingLink(TalismanActivationEntity paper, float partialTick,
                                          Vec3 paperPosition, Matrix4f pose, MultiBufferSource buffer) {
        Entity target = paper.targetEntity();
        // A missing or dead target draws no link.
        if (target == null || !target.m_6084_()) {
            return;
        }
        Vec3 targetPosition = new Vec3(
                Mth.m_14139_(partialTick, target.f_19854_, target.m_20185_()),
                Mth.m_14139_(partialTick, target.f_19855_, target.m_20186_()) + target.m_20206_() * 0.72D,
                Mth.m_14139_(partialTick, target.f_19856_, target.m_20189_()));
        Vec3 delta = targetPosition.m_82546_(paperPosition);
        double length = delta.m_82553_();
        // Very short links are skipped, which also avoids dividing by a near-zero length below.
        if (length < 0.05D) {
            return;
        }
        Vec3 forward = delta.m_82490_(1D / length);
        // When forward is nearly vertical, its cross product with Y is close to zero, so the X
        // axis is used instead to get a usable side vector.
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 0.00001D) {
            side = forward.m_82537_(new Vec3(1, 0, 0));
        }
        side = side.m_82541_();
        Vec3 up = forward.m_82537_(side).m_82541_();
        VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        float lifetime = paper.f_19797_ + partialTick;
        // There are roughly length/5 dashes, clamped to 3..28.
        int segments = Math.max(3, Math.min(28, Mth.m_14165_(length / 5.0D)));
        for (int i = 0; i < segments; i++) {
            // This skips every fourth dash. The offset grows with lifetime, so the skipped dashes
            // shift along the link and the gaps appear to march.
            if (((i + Mth.m_14143_(lifetime * 0.35f)) & 3) == 3) {
                continue;
            }
            double start = (double) i / segments;
            // Each dash fills 70% of its slot, which leaves a visible gap. The cap keeps the last
            // dash from passing the target.
            double end = Math.min(1D, start + 0.7D / segments);
            Vec3 ribbonStart = delta.m_82490_(start);
            Vec3 ribbonEnd = delta.m_82490_(end);
            // The wave is offset by 0.71 per dash, so brightness ripples along the link over time.
            float phase = 0.56f + 0.44f * Mth.m_14031_(lifetime * 0.22f - i * 0.71f);
            // A wide warm ribbon lies in the side plane and a thinner cool one lies in the up
            // plane.
            markRibbon(glow, pose, ribbonStart, ribbonEnd, side, 0.018f,
                    1f, 0.84f, 0.34f, 0.17f + phase * 0.18f);
            markRibbon(glow, pose, ribbonStart, ribbonEnd, up, 0.010f,
                    0.52f, 0.94f, 1f, 0.10f + phase * 0.12f);
        }
    }

    private static void renderMarkingRunes(TalismanActivationEntity entity, float partialTick,
                                           float radius, Matrix4f pose, MultiBufferSource buffer) {
        VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        float lifetime = entity.f_19797_ + partialTick;
        // One more stroke lights every three ticks, from one up to all seven. For example, at
        // lifetime 7.5 the count is 2 + 1 = 3 strokes.
        int runesLit = Mth.m_14045_(Mth.m_14143_(lifetime / 3.0f) + 1, 1, 7);
        // Each row is {x1, y, x2, y} in paper-local units. The strokes are drawn over the whole
        // square whatever the burn line, at z 0.012, in front of the paper and char.
        float[][] strokes = {
                {-0.18f, 0.22f, 0.18f, 0.22f},
                {-0.11f, 0.10f, 0.12f, 0.10f},
                {-0.16f, -0.02f, 0.16f, -0.02f},
                {-0.09f, -0.14f, 0.13f, -0.14f},
                {-0.20f, -0.27f, 0.03f, -0.27f},
                {0.02f, -0.35f, 0.20f, -0.35f},
                {-0.15f, 0.34f, 0.07f, 0.34f}
        };
        for (int i = 0; i < runesLit; i++) {
            float[] stroke = strokes[i];
            // Clamping keeps every stroke inside the paper square if radius shrinks.
            float y = Mth.m_14036_(stroke[1], -radius, radius);
            float x1 = Mth.m_14036_(stroke[0], -radius, radius);
            float x2 = Mth.m_14036_(stroke[2], -radius, radius);
            float pulse = 0.72f + 0.28f * Mth.m_14031_(lifetime * 0.55f + i);
            glowStrip(glow, pose, x1, x2, y, y, 0.011f, 0.011f,
                    1f, 0.76f, 0.22f, 0.48f * pulse, 0.012f);
        }
    }

    /**
     * Draws one quad whose end is narrowed to 35% of the start width. The +offset edge has alpha 0
     * and the −offset edge carries the colour, so the ribbon fades across its width, and the far
     * end dims to 72%.
     */
    private static void markRibbon(VertexConsumer vertices, Matrix4f pose, Vec3 start, Vec3 end,
                                   Vec3 side, float halfWidth, float red, float green, float blue,
                                   float alpha) {
        Vec3 offset = side.m_82490_(halfWidth);
        Vec3 startLeft = start.m_82549_(offset);
        Vec3 startRight = start.m_82546_(offset);
        Vec3 endLeft = end.m_82549_(offset.m_82490_(0.35D));
        Vec3 endRight = end.m_82546_(offset.m_82490_(0.35D));
        coloredVertex(vertices, pose, (float) startLeft.f_82479_, (float) startLeft.f_82480_,
                (float) startLeft.f_82481_, 0f, 0f, red, green, blue, 0f);
        coloredVertex(vertices, pose, (float) startRight.f_82479_, (float) startRight.f_82480_,
                (float) startRight.f_82481_, 1f, 0f, red, green, blue, alpha);
        coloredVertex(vertices, pose, (float) endRight.f_82479_, (float) endRight.f_82480_,
                (float) endRight.f_82481_, 1f, 1f, red, green, blue, alpha * 0.72f);
        coloredVertex(vertices, pose, (float) endLeft.f_82479_, (float) endLeft.f_82480_,
                (float) endLeft.f_82481_, 0f, 1f, red, green, blue, 0f);
    }

    /**
     * Each column is a quad from the top edge (y = radius, v = 0) down to the burn line. v is
     * (radius − y) / (2·radius), so the texture is cropped rather than stretched. With radius 0.46
     * and a boundary at 0, v = 0.5 and only the top half of the image shows.
     */
    private static void renderRemainingPaper(TalismanActivationEntity entity, float partialTick,
                                             float progress, float radius, Matrix4f pose,
                                             MultiBufferSource buffer) {
        VertexConsumer paper = buffer.m_6299_(RenderType.m_110458_(TEXTURE));
        for (int i = 0; i < EDGE_SEGMENTS; i++) {
            float x1 = Mth.m_14179_(i / (float) EDGE_SEGMENTS, -radius, radius);
            float x2 = Mth.m_14179_((i + 1) / (float) EDGE_SEGMENTS, -radius, radius);
            float u1 = i / (float) EDGE_SEGMENTS;
            float u2 = (i + 1) / (float) EDGE_SEGMENTS;
            // Adjacent columns sample the same edge index, i + 1 and i, so their corners meet
            // without cracks.
            float boundary1 = burnEdgeY(entity, partialTick, progress, radius, i);
            float boundary2 = burnEdgeY(entity, partialTick, progress, radius, i + 1);
            float v1 = Mth.m_14036_((radius - boundary1) / (radius * 2f), 0f, 1f);
            float v2 = Mth.m_14036_((radius - boundary2) / (radius * 2f), 0f, 1f);
            vertex(paper, pose, x1, radius, 0.000f, u1, 0f);
            vertex(paper, pose, x1, boundary1, 0.000f, u1, v1);
            vertex(paper, pose, x2, boundary2, 0.000f, u2, v2);
            vertex(paper, pose, x2, radius, 0.000f, u2, 0f);
        }
    }

    private static void renderBurnFront(TalismanActivationEntity entity, float partialTick,
                                        float progress, float radius, Matrix4f pose,
                                        MultiBufferSource buffer) {
        // The char band reuses the paper texture but tints it dark, darkest (28,8,2) at the burn
        // line and lighter (70,24,8) 0.052 above it.
        VertexConsumer charred = buffer.m_6299_(RenderType.m_110473_(TEXTURE));
        for (int i = 0; i < EDGE_SEGMENTS; i++) {
            float x1 = Mth.m_14179_(i / (float) EDGE_SEGMENTS, -radius, radius);
            float x2 = Mth.m_14179_((i + 1) / (float) EDGE_SEGMENTS, -radius, radius);
            float u1 = i / (float) EDGE_SEGMENTS;
            float u2 = (i + 1) / (float) EDGE_SEGMENTS;
            float y1 = burnEdgeY(entity, partialTick, progress, radius, i);
            float y2 = burnEdgeY(entity, partialTick, progress, radius, i + 1);
            // The cap stops the band from rising past the top of the paper near the end of the
            // burn.
            float charInside1 = Math.min(radius, y1 + 0.052f);
            float charInside2 = Math.min(radius, y2 + 0.052f);
            float v1 = Mth.m_14036_((radius - y1) / (radius * 2f), 0f, 1f);
            float v2 = Mth.m_14036_((radius - y2) / (radius * 2f), 0f, 1f);
            float charV1 = Mth.m_14036_((radius - charInside1) / (radius * 2f), 0f, 1f);
            float charV2 = Mth.m_14036_((radius - charInside2) / (radius * 2f), 0f, 1f);
            // The layers are separated by z to avoid flicker between coplanar quads: paper at 0,
            // char at 0.003, glow at 0.005 and 0.008, and flames at 0.010 and 0.013.
            coloredVertex(charred, pose, x1, charInside1, 0.003f, u1, charV1, 70, 24, 8, 225);
            coloredVertex(charred, pose, x1, y1, 0.003f, u1, v1, 28, 8, 2, 245);
            coloredVertex(charred, pose, x2, y2, 0.003f, u2, v2, 28, 8, 2, 245);
            coloredVertex(charred, pose, x2, charInside2, 0.003f, u2, charV2, 70, 24, 8, 225);
        }

        VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        for (int i = 0; i < EDGE_SEGMENTS; i++) {
            float x1 = Mth.m_14179_(i / (float) EDGE_SEGMENTS, -radius, radius);
            float x2 = Mth.m_14179_((i + 1) / (float) EDGE_SEGMENTS, -radius, radius);
            float y1 = burnEdgeY(entity, partialTick, progress, radius, i);
            float y2 = burnEdgeY(entity, partialTick, progress, radius, i + 1);
            // A thick orange halo (0.034 up, 0.018 down) is drawn under a thin bright yellow core
            // that follows the same edge.
            glowStrip(glow, pose, x1, x2, y1, y2, 0.034f, 0.018f,
                    1f, 0.25f, 0.025f, 0.46f, 0.005f);
            glowStrip(glow, pose, x1, x2, y1, y2, 0.014f, 0.008f,
                    1f, 0.86f, 0.30f, 0.92f, 0.008f);
        }

        int tongueCount = 7;
        float lifetime = entity.f_19797_ + partialTick;
        for (int i = 0; i < tongueCount; i++) {
            // The tongues sit at the centres of seven equal slots and take the nearest edge
            // sample. For i = 0, along = 0.0714, and 0.0714 × 12 rounds to index 1.
            float along = (i + 0.5f) / tongueCount;
            float x = Mth.m_14179_(along, -radius, radius);
            int edgeIndex = Mth.m_14045_(Math.round(along * EDGE_SEGMENTS), 0, EDGE_SEGMENTS);
            float baseY = burnEdgeY(entity, partialTick, progress, radius, edgeIndex);
            // The entity id term keeps separate talismans from flickering in step.
            float sway = 0.5f + 0.5f * Mth.m_14031_(lifetime * (0.72f + i * 0.035f)
                    + i * 1.91f + entity.m_19879_() * 0.37f);
            // With sway in 0..1, width ranges from 0.025 to 0.051 and height from 0.065 to 0.160.
            float width = 0.025f + sway * 0.026f;
            float height = 0.065f + sway * 0.095f;
            float lean = Mth.m_14031_(lifetime * 0.43f + i * 1.37f) * 0.024f;
            flameTongue(glow, pose, x, baseY, width, height, lean,
                    1f, 0.20f, 0.015f, 0.68f, 0.010f);
            // The inner core is narrower, shorter and leans less, and it sits slightly in front of
            // and above the outer flame.
            flameTongue(glow, pose, x, baseY + 0.002f, width * 0.47f, height * 0.62f, lean * 0.55f,
                    1f, 0.90f, 0.42f, 0.92f, 0.013f);
        }
    }

    /**
     * Returns the burn-line height at one edge sample. Every caller passes the same inputs within
     * a frame, so the paper, char, glow and flames agree exactly.
     */
    private static float burnEdgeY(TalismanActivationEntity entity, float partialTick,
                                   float progress, float radius, int edgeIndex) {
        // The line moves linearly from −radius to +radius. With radius 0.46 and progress 0.25, it
        // sits at −0.23.
        float uniformBurn = -radius + radius * 2f * progress;
        // The wobble ramps in over the first sixth of progress and out over the last sixth, so the
        // edge starts and ends straight. At progress 0.1 the mask is 0.6.
        float edgeMask = Math.min(1f, progress * 6f) * Math.min(1f, (1f - progress) * 6f);
        float lifetime = entity.f_19797_ + partialTick;
        float phase = entity.m_19879_() * 0.61f + edgeIndex * 1.73f + lifetime * 0.11f;
        float wobble = (Mth.m_14031_(phase) * 0.025f + Mth.m_14031_(phase * 2.13f + 0.7f) * 0.012f) * edgeMask;
        // The clamp keeps the wobble from pushing the line outside the paper square.
        return Mth.m_14036_(uniformBurn + wobble, -radius, radius);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                               float u, float v) {
        // Opaque white, so the paper texture shows untinted.
        coloredVertex(vertices, pose, x, y, z, u, v, 255, 255, 255, 255);
    }

    /**
     * Draws a quad straddling the edge line, with full alpha at the top and 35% alpha at the
     * bottom.
     */
    private static void glowStrip(VertexConsumer vertices, Matrix4f pose, float x1, float x2,
                                  float y1, float y2, float upperThickness, float lowerThickness,
                                  float red, float green, float blue, float alpha, float z) {
        coloredVertex(vertices, pose, x1, y1 + upperThickness, z, 0f, 0f, red, green, blue, alpha);
        coloredVertex(vertices, pose, x1, y1 - lowerThickness, z, 0f, 1f, red, green, blue,
                alpha * 0.35f);
        coloredVertex(vertices, pose, x2, y2 - lowerThickness, z, 1f, 1f, red, green, blue,
                alpha * 0.35f);
        coloredVertex(vertices, pose, x2, y2 + upperThickness, z, 1f, 0f, red, green, blue, alpha);
    }

    /**
     * The top two vertices almost meet (±8% of halfWidth), are shifted by lean, and have alpha 0,
     * so the tongue fades to a point. The base starts 0.012 below baseY so that it overlaps the
     * glow strip.
     */
    private static void flameTongue(VertexConsumer vertices, Matrix4f pose, float centerX,
                                    float baseY, float halfWidth, float height, float lean,
                                    float red, float green, float blue, float alpha, float z) {
        float topX = centerX + lean;
        coloredVertex(vertices, pose, topX - halfWidth * 0.08f, baseY + height, z, 0.45f, 0f,
                red, green, blue, 0f);
        coloredVertex(vertices, pose, centerX - halfWidth, baseY - 0.012f, z, 0f, 1f,
                red, green, blue, alpha);
        coloredVertex(vertices, pose, centerX + halfWidth, baseY - 0.012f, z, 1f, 1f,
                red, green, blue, alpha);
        coloredVertex(vertices, pose, topX + halfWidth * 0.08f, baseY + height, z, 0.55f, 0f,
                red, green, blue, 0f);
    }

    /**
     * This variant takes 0–255 colour channels. Both variants use full-bright light 0xF000F0 and
     * the normal (0, 0, 1).
     */
    private static void coloredVertex(VertexConsumer vertices, Matrix4f pose, float x, float y,
                                      float z, float u, float v, int red, int green, int blue,
                                      int alpha) {
        VertexCompat.normal(VertexCompat.vertex(vertices, pose, x, y, z)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0), 0f, 0f, 1f)
                .m_5752_();
    }

    /**
     * This variant takes colour channels in the 0–1 range.
     */
    private static void coloredVertex(VertexConsumer vertices, Matrix4f pose, float x, float y,
                                      float z, float u, float v, float red, float green, float blue,
                                      float alpha) {
        VertexCompat.normal(VertexCompat.vertex(vertices, pose, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0), 0f, 0f, 1f)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(TalismanActivationEntity entity) {
        return TEXTURE;
    }
}
