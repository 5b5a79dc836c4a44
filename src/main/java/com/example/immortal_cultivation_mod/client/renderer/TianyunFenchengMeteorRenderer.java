/*
 * Draws a falling meteor spell and its ground effects as procedural geometry. Each frame m_7392_
 * picks one of two phases from entity.impacted(). Before impact it draws a warning marker at the
 * target height, then the meteor: a textured rock sphere, two coloured shells and a two-cone fire
 * tail. After impact it draws only a fading ring and cracks. The shape helpers build quads from
 * the current pose matrix, and every call to them happens inside the SupportScope opened in
 * m_7392_. Timing comes from the entity's tick count plus partialTick.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.TianyunFenchengMeteorEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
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

import org.joml.Matrix4f;

public final class TianyunFenchengMeteorRenderer extends EntityRenderer<TianyunFenchengMeteorEntity> {
    /**
     * Bound by renderMeteor for both shells around the rock.
     */
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");
    /**
     * Bound by the rock sphere and also returned by m_5478_.
     */
    private static final ResourceLocation MAGMA_TEXTURE = new ResourceLocation("minecraft", "textures/block/magma.png");

    public TianyunFenchengMeteorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            final TianyunFenchengMeteorEntity entity,
            final float entityYaw,
            final float partialTick,
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final int packedLight
    ) {
        // The scope stays open until after the super call, so every buffer fetch below happens
        // while it is active, including SpellGlowBuffers.get in the glow helpers. Its flag is true
        // only when SpellRibbonRenderer.spell returns a spell for this entity.
        try (SpellGlowBuffers.SupportScope ignored = SpellGlowBuffers.support(SpellRibbonRenderer.spell(entity) != null)) {
            // Age is counted in fractional ticks. At tick 30 with partialTick 0.25 it is 30.25,
            // and the pulses and rotations below are driven by it.
            final float age = entity.f_19797_ + partialTick;
            // Once impacted, neither the meteor nor the warning is drawn; only the aftermath
            // remains.
            if (entity.impacted()) {
                renderAftermath(entity, poseStack, buffer);
            } else {
                // The warning is drawn first and then the meteor, and both receive the same age
                // value.
                renderWarning(entity, age, partialTick, poseStack, buffer);
                renderMeteor(entity, age, poseStack, buffer);
            }
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    private static void renderMeteor(final TianyunFenchengMeteorEntity entity, final float age, final PoseStack poseStack, final MultiBufferSource buffer) {
        // Formation grows as (age + 1) / 10, with 0.18 and 1.0 as the other arguments to m_14036_.
        // At age 4 it is 0.5, and at age 9 the ratio reaches 1.0.
        final float formation = Mth.m_14036_((age + 1.0F) / 10.0F, 0.18F, 1.0F);
        // With meteorRadius 4 at age 4, radius is 4 * 0.5 * 0.45 = 0.9. Every meteor layer below,
        // including the tail, scales from this radius.
        final float radius = entity.meteorRadius() * formation * 0.45F;
        // This pulse scales only the two shells' alpha, never the rock sphere.
        final float pulse = 0.93F + Mth.m_14031_(age * 0.82F) * 0.07F;
        poseStack.m_85836_();
        // Spin about the first axis grows by 4.8 per tick of age. A tilt of 13 plus 7 times
        // m_14031_(age * 0.08) is then applied about the second axis. Both act only on the spheres
        // inside this bracket.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 4.8F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(13.0F + Mth.m_14031_(age * 0.08F) * 7.0F));
        // The rock is drawn first at radius. Next comes a red shell just outside it (1.055 times)
        // and an orange shell just inside it (0.92 times), both white-textured with pulse-scaled
        // alpha.
        renderRockSphere(poseStack, buffer, radius, age);
        renderSphere(poseStack, buffer, WHITE_TEXTURE, radius * 1.055F, 1.0F, 0.16F, 0.015F, 0.19F * pulse);
        renderSphere(poseStack, buffer, WHITE_TEXTURE, radius * 0.92F, 1.0F, 0.64F, 0.12F, 0.11F * pulse);
        poseStack.m_85849_();

        // The tail gets its own bracket, opened after the rotated one is closed, so the spin and
        // tilt do not reach it.
        poseStack.m_85836_();
        renderFireTail(poseStack, buffer, radius, age);
        poseStack.m_85849_();
    }

    // Ground marker at the target height, shown from the warning tick until impact.
    private static void renderWarning(final TianyunFenchengMeteorEntity entity, final float age, final float partialTick, final PoseStack poseStack, final MultiBufferSource buffer) {
        // Age is fractional, so the marker first appears on the frame where age reaches
        // warningStartTick.
        if (age < entity.warningStartTick()) {
            return;
        }
        final float currentY = (float) Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        // The pose origin is the meteor, so the marker is shifted by targetY minus this frame's
        // height, plus 0.045. With targetY 64 and currentY 90, relativeGroundY is -25.955.
        final float relativeGroundY = (float) entity.targetY() - currentY + 0.045F;
        // This is the fraction of the warning window that has elapsed. warningStartTick 20,
        // impactTick 60 and age 40 give 20 / 40 = 0.5. Math.max keeps the divisor at least 1, so
        // an impactTick at or before warningStartTick cannot divide by zero or flip the sign.
        final float warningProgress = Mth.m_14036_((age - entity.warningStartTick()) / Math.max(1.0F, entity.impactTick() - entity.warningStartTick()), 0.0F, 1.0F);
        final float pulse = 0.78F + 0.22F * Mth.m_14031_(age * 1.45F);
        final float radius = entity.blastRadius();
        poseStack.m_85836_();
        // Every shape in this bracket is drawn at the target height, and the column rises from
        // there.
        poseStack.m_85837_(0.0D, relativeGroundY, 0.0D);
        // Disc alpha rises from 0.07 to 0.15 (times pulse) as warningProgress goes from 0 to 1.
        renderDisc(poseStack, buffer, radius, 0.95F, 0.025F, 0.0F, (0.07F + warningProgress * 0.08F) * pulse);
        renderRing(poseStack, buffer, radius, 0.17F, 1.0F, 0.16F, 0.015F, 0.88F * pulse);
        renderRing(poseStack, buffer, radius * 0.72F, 0.075F, 1.0F, 0.44F, 0.04F, 0.58F * pulse);
        // The innermost ring expands with progress, from 0.24 of blastRadius to 0.46. With
        // blastRadius 10 and progress 0.5 it sits at radius 3.5.
        renderRing(poseStack, buffer, radius * (0.24F + 0.22F * warningProgress), 0.09F, 1.0F, 0.78F, 0.18F, 0.74F * pulse);
        renderRadials(poseStack, buffer, radius, age, 1.0F, 0.21F, 0.02F, 0.62F * pulse);
        // Column height is the distance back up to the meteor, held between 14 and 38.
        // relativeGroundY -25.955 gives 25.955; a meteor about 5 above the target gives 14, and
        // one about 50 above gives 38. Its alpha rises from 0.032 to 0.058 with progress.
        renderSkyColumn(poseStack, buffer, radius * 0.88F, Math.min(38.0F, Math.max(14.0F, -relativeGroundY)), 1.0F, 0.035F, 0.0F, 0.032F + warningProgress * 0.026F);
        poseStack.m_85849_();
    }

    private static void renderAftermath(final TianyunFenchengMeteorEntity entity, final PoseStack poseStack, final MultiBufferSource buffer) {
        // A fully charged meteor's aftermath lasts 220 ticks instead of 120.
        final int lifetime = entity.fullyCharged() ? 220 : 120;
        // fade is 1 minus impactAge / lifetime, with 0 and 1 as the other arguments to m_14036_.
        // impactAge 60 on an uncharged meteor gives 0.5, and impactAge 120 gives 0.
        final float fade = 1.0F - Mth.m_14036_((float) entity.impactAge() / lifetime, 0.0F, 1.0F);
        // This pulse uses the whole tick count without partialTick, so it changes once per tick
        // rather than every frame.
        final float pulse = 0.78F + Mth.m_14031_(entity.f_19797_ * 0.36F) * 0.22F;
        final float radius = entity.blastRadius();
        poseStack.m_85836_();
        // The aftermath stays at the entity's own height, lifted 0.06, unlike the warning, which
        // is moved to targetY.
        poseStack.m_85837_(0.0D, 0.06D, 0.0D);
        renderRing(poseStack, buffer, radius * 0.88F, 0.08F, 0.95F, 0.08F, 0.0F, 0.36F * fade * pulse);
        // The crack layout takes no age; it depends only on radius and the value from m_19879_.
        // Fade and pulse change only its alpha.
        renderCracks(poseStack, buffer, radius, entity.m_19879_(), 1.0F, 0.12F, 0.0F, 0.82F * fade * pulse);
        poseStack.m_85849_();
    }

    private static void renderRockSphere(final PoseStack poseStack, final MultiBufferSource buffer, final float radius, final float age) {
        final Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Unlike the other shapes, the rock binds MAGMA_TEXTURE through RenderType.m_110458_
        // rather than a glow buffer.
        final VertexConsumer vertices = buffer.m_6299_(RenderType.m_110458_(MAGMA_TEXTURE));
        final int longitudes = 24;
        final int latitudes = 12;
        // There are 12 latitude bands from -π/2 to π/2 and 24 longitude slices, giving 288 quads.
        // Each quad's corners are emitted in the order (lat0, lon0), (lat1, lon0), (lat1, lon1),
        // (lat0, lon1).
        for (int latitude = 0; latitude < latitudes; latitude++) {
            final float lat0 = -(float) Math.PI / 2.0F + (float) Math.PI * latitude / latitudes;
            final float lat1 = -(float) Math.PI / 2.0F + (float) Math.PI * (latitude + 1) / latitudes;
            // v runs 0 to 1 from pole to pole and u runs 0 to 1 around. rockVertex doubles both,
            // so the texture repeats twice each way.
            final float v0 = (float) latitude / latitudes;
            final float v1 = (float) (latitude + 1) / latitudes;
            for (int longitude = 0; longitude < longitudes; longitude++) {
                final float lon0 = (float) (Math.PI * 2.0D) * longitude / longitudes;
                final float lon1 = (float) (Math.PI * 2.0D) * (longitude + 1) / longitudes;
                final float u0 = (float) longitude / longitudes;
                final float u1 = (float) (longitude + 1) / longitudes;
                rockVertex(vertices, pose, radius, lat0, lon0, u0, v0, age);
                rockVertex(vertices, pose, radius, lat1, lon0, u0, v1, age);
                rockVertex(vertices, pose, radius, lat1, lon1, u1, v1, age);
                rockVertex(vertices, pose, radius, lat0, lon1, u1, v0, age);
            }
        }
    }

    private static void rockVertex(
            final VertexConsumer vertices,
            final Matrix4f pose,
            final float radius,
            final float latitude,
            final float longitude,
            final float u,
            final float v,
            final float age
    ) {
        // The direction (nx, ny, nz) built from latitude and longitude is used as the normal, and
        // scaled by radius it gives the position.
        final float cosLatitude = Mth.m_14089_(latitude);
        final float nx = cosLatitude * Mth.m_14089_(longitude);
        final float ny = Mth.m_14031_(latitude);
        final float nz = cosLatitude * Mth.m_14031_(longitude);
        // Roughness depends only on the corner's latitude, longitude and age. Quads sharing a
        // corner therefore get the same offset and meet without gaps. The pattern drifts by 0.025
        // per tick of age.
        final float roughness = 0.91F + 0.09F * Mth.m_14031_(longitude * 5.0F + latitude * 7.0F + age * 0.025F);
        // The texture coordinates are u and v doubled. The fixed values OverlayTexture.f_118083_
        // and 15728880 are written the same way in every vertex helper here.
        VertexCompat.normal(VertexCompat.vertex(vertices, pose, nx * radius * roughness, ny * radius * roughness, nz * radius * roughness)
                .m_85950_(1.0F, 0.58F, 0.35F, 1.0F)
                .m_7421_(u * 2.0F, v * 2.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880), nx, ny, nz)
                .m_5752_();
    }

    private static void renderSphere(
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final ResourceLocation texture,
            final float radius,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        final Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Shells use RenderType.m_234338_ with the given texture rather than the rock's m_110458_.
        final VertexConsumer vertices = buffer.m_6299_(RenderType.m_234338_(texture));
        // This is a coarser 10 by 20 grid than the rock, 200 quads in the same corner order.
        // Texture coordinates are not doubled.
        final int longitudes = 20;
        final int latitudes = 10;
        for (int latitude = 0; latitude < latitudes; latitude++) {
            final float lat0 = -(float) Math.PI / 2.0F + (float) Math.PI * latitude / latitudes;
            final float lat1 = -(float) Math.PI / 2.0F + (float) Math.PI * (latitude + 1) / latitudes;
            for (int longitude = 0; longitude < longitudes; longitude++) {
                final float lon0 = (float) (Math.PI * 2.0D) * longitude / longitudes;
                final float lon1 = (float) (Math.PI * 2.0D) * (longitude + 1) / longitudes;
                sphereVertex(vertices, pose, radius, lat0, lon0, (float) longitude / longitudes, (float) latitude / latitudes, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, lat1, lon0, (float) longitude / longitudes, (float) (latitude + 1) / latitudes, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, lat1, lon1, (float) (longitude + 1) / longitudes, (float) (latitude + 1) / latitudes, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, lat0, lon1, (float) (longitude + 1) / longitudes, (float) latitude / latitudes, red, green, blue, alpha);
            }
        }
    }

    private static void sphereVertex(
            final VertexConsumer vertices,
            final Matrix4f pose,
            final float radius,
            final float latitude,
            final float longitude,
            final float u,
            final float v,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        final float cosLatitude = Mth.m_14089_(latitude);
        final float nx = cosLatitude * Mth.m_14089_(longitude);
        final float ny = Mth.m_14031_(latitude);
        final float nz = cosLatitude * Mth.m_14031_(longitude);
        // Same layout as rockVertex but without roughness, so the shell keeps an even radius.
        VertexCompat.normal(VertexCompat.vertex(vertices, pose, nx * radius, ny * radius, nz * radius)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880), nx, ny, nz)
                .m_5752_();
    }

    private static void renderFireTail(final PoseStack poseStack, final MultiBufferSource buffer, final float radius, final float age) {
        // Both cones share this pulse, which scales only their alpha.
        final float pulse = 0.84F + 0.16F * Mth.m_14031_(age * 0.9F);
        // The outer red cone has a base of 0.8 radius and a length of 5.2 radius; with radius 0.9
        // it is 4.68 long. The inner orange cone is narrower (0.46) and shorter (3.8).
        renderCone(poseStack, buffer, radius * 0.8F, radius * 5.2F, 1.0F, 0.08F, 0.0F, 0.18F * pulse);
        renderCone(poseStack, buffer, radius * 0.46F, radius * 3.8F, 1.0F, 0.68F, 0.08F, 0.24F * pulse);
    }

    private static void renderCone(
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final float baseRadius,
            final float height,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        final Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Glow shapes fetch their consumer from SpellGlowBuffers.get, which is only reached while
        // m_7392_'s SupportScope is open.
        final VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        final int segments = 24;
        for (int segment = 0; segment < segments; segment++) {
            final float a0 = (float) (Math.PI * 2.0D) * segment / segments;
            final float a1 = (float) (Math.PI * 2.0D) * (segment + 1) / segments;
            // Each of the 24 segments is a quad from the base circle, raised to 0.2 of baseRadius,
            // to a circle 0.08 as wide at y = height. The top corners have alpha 0, so the cone
            // fades toward its end.
            vertex(vertices, pose, Mth.m_14089_(a0) * baseRadius, baseRadius * 0.2F, Mth.m_14031_(a0) * baseRadius, red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(a1) * baseRadius, baseRadius * 0.2F, Mth.m_14031_(a1) * baseRadius, red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(a1) * baseRadius * 0.08F, height, Mth.m_14031_(a1) * baseRadius * 0.08F, red, green, blue, 0.0F);
            vertex(vertices, pose, Mth.m_14089_(a0) * baseRadius * 0.08F, height, Mth.m_14031_(a0) * baseRadius * 0.08F, red, green, blue, 0.0F);
        }
    }

    private static void renderDisc(final PoseStack poseStack, final MultiBufferSource buffer, final float radius, final float red, final float green, final float blue, final float alpha) {
        // A disc is a ring with inner radius 0, so each quad's inner edge collapses to the centre.
        renderFlatRing(poseStack, buffer, 0.0F, radius, red, green, blue, alpha, 64);
    }

    private static void renderRing(final PoseStack poseStack, final MultiBufferSource buffer, final float radius, final float halfWidth, final float red, final float green, final float blue, final float alpha) {
        // The band spans radius - halfWidth to radius + halfWidth; radius 10 with halfWidth 0.17
        // gives 9.83 to 10.17. Math.max keeps a halfWidth larger than radius from producing a
        // negative inner radius.
        renderFlatRing(poseStack, buffer, Math.max(0.0F, radius - halfWidth), radius + halfWidth, red, green, blue, alpha, 64);
    }

    private static void renderFlatRing(
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final float inner,
            final float outer,
            final float red,
            final float green,
            final float blue,
            final float alpha,
            final int segments
    ) {
        final Matrix4f pose = poseStack.m_85850_().m_252922_();
        final VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        // Each segment is one flat quad at y = 0 between the inner and outer circles.
        for (int segment = 0; segment < segments; segment++) {
            final float a0 = (float) (Math.PI * 2.0D) * segment / segments;
            final float a1 = (float) (Math.PI * 2.0D) * (segment + 1) / segments;
            vertex(vertices, pose, Mth.m_14089_(a0) * inner, 0.0F, Mth.m_14031_(a0) * inner, red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(a1) * inner, 0.0F, Mth.m_14031_(a1) * inner, red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(a1) * outer, 0.0F, Mth.m_14031_(a1) * outer, red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(a0) * outer, 0.0F, Mth.m_14031_(a0) * outer, red, green, blue, alpha);
        }
    }

    private static void renderRadials(final PoseStack poseStack, final MultiBufferSource buffer, final float radius, final float age, final float red, final float green, final float blue, final float alpha) {
        final Matrix4f pose = poseStack.m_85850_().m_252922_();
        final VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        // The pattern has 12 spokes, each turned by an extra 0.006 radians per tick of age.
        for (int line = 0; line < 12; line++) {
            final float angle = (float) (Math.PI * 2.0D) * line / 12.0F + age * 0.006F;
            final float width = 0.045F;
            final float inner = radius * 0.18F;
            // (sideX, sideZ) is perpendicular to the spoke and 0.045 long, so each spoke is 0.09
            // wide.
            final float sideX = -Mth.m_14031_(angle) * width;
            final float sideZ = Mth.m_14089_(angle) * width;
            final float innerX = Mth.m_14089_(angle) * inner;
            final float innerZ = Mth.m_14031_(angle) * inner;
            final float outerX = Mth.m_14089_(angle) * radius;
            final float outerZ = Mth.m_14031_(angle) * radius;
            // Spokes start at 0.18 of radius and sit 0.004 above the disc and rings at y = 0.
            // Their alpha falls to 20% at the outer end.
            vertex(vertices, pose, innerX - sideX, 0.004F, innerZ - sideZ, red, green, blue, alpha);
            vertex(vertices, pose, outerX - sideX, 0.004F, outerZ - sideZ, red, green, blue, alpha * 0.2F);
            vertex(vertices, pose, outerX + sideX, 0.004F, outerZ + sideZ, red, green, blue, alpha * 0.2F);
            vertex(vertices, pose, innerX + sideX, 0.004F, innerZ + sideZ, red, green, blue, alpha);
        }
    }

    private static void renderCracks(
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final float radius,
            final int seed,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        final Matrix4f pose = poseStack.m_85850_().m_252922_();
        final VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        // There are 22 cracks evenly spaced around the circle. Each angle is shifted by 0.16 times
        // m_14031_ of a term built from the seed and the crack index.
        for (int crack = 0; crack < 22; crack++) {
            final float angle = (float) (Math.PI * 2.0D) * crack / 22.0F + Mth.m_14031_((seed + crack * 17) * 0.83F) * 0.16F;
            // start cycles through 0.08, 0.115, 0.15 and 0.185 of radius by crack % 4, and end
            // runs from 0.58 to 0.90 by crack % 5. Crack 3 starts at 0.185 and ends at 0.82 of
            // radius.
            final float start = radius * (0.08F + (crack % 4) * 0.035F);
            final float end = radius * (0.58F + (crack % 5) * 0.08F);
            final float bend = Mth.m_14031_(seed * 0.21F + crack * 2.17F) * 0.18F;
            // Each crack has two segments. The first is wider and reaches 0.62 of end. The second
            // starts at 0.58 of end, is turned by bend, and is thinner at 72% alpha; the overlap
            // between 0.58 and 0.62 joins them.
            drawCrackSegment(vertices, pose, angle, start, end * 0.62F, 0.045F, red, green, blue, alpha);
            drawCrackSegment(vertices, pose, angle + bend, end * 0.58F, end, 0.026F, red, green, blue, alpha * 0.72F);
        }
    }

    private static void drawCrackSegment(
            final VertexConsumer vertices,
            final Matrix4f pose,
            final float angle,
            final float start,
            final float end,
            final float halfWidth,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        // The side vector is perpendicular to angle with length halfWidth. The quad runs from
        // start to end along angle, and its alpha falls to 0 at end.
        final float sideX = -Mth.m_14031_(angle) * halfWidth;
        final float sideZ = Mth.m_14089_(angle) * halfWidth;
        final float sx = Mth.m_14089_(angle) * start;
        final float sz = Mth.m_14031_(angle) * start;
        final float ex = Mth.m_14089_(angle) * end;
        final float ez = Mth.m_14031_(angle) * end;
        vertex(vertices, pose, sx - sideX, 0.0F, sz - sideZ, red, green, blue, alpha);
        vertex(vertices, pose, ex - sideX, 0.0F, ez - sideZ, red, green, blue, 0.0F);
        vertex(vertices, pose, ex + sideX, 0.0F, ez + sideZ, red, green, blue, 0.0F);
        vertex(vertices, pose, sx + sideX, 0.0F, sz + sideZ, red, green, blue, alpha);
    }

    private static void renderSkyColumn(
            final PoseStack poseStack,
            final MultiBufferSource buffer,
            final float radius,
            final float height,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        final Matrix4f pose = poseStack.m_85850_().m_252922_();
        final VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        // There are 32 segments, each a quad from the full radius at y = 0 to 0.7 of it at y =
        // height. Alpha is 0 at the top, so the column fades along its height.
        final int segments = 32;
        for (int segment = 0; segment < segments; segment++) {
            final float a0 = (float) (Math.PI * 2.0D) * segment / segments;
            final float a1 = (float) (Math.PI * 2.0D) * (segment + 1) / segments;
            vertex(vertices, pose, Mth.m_14089_(a0) * radius, 0.0F, Mth.m_14031_(a0) * radius, red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(a1) * radius, 0.0F, Mth.m_14031_(a1) * radius, red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(a1) * radius * 0.7F, height, Mth.m_14031_(a1) * radius * 0.7F, red, green, blue, 0.0F);
            vertex(vertices, pose, Mth.m_14089_(a0) * radius * 0.7F, height, Mth.m_14031_(a0) * radius * 0.7F, red, green, blue, 0.0F);
        }
    }

    private static void vertex(
            final VertexConsumer vertices,
            final Matrix4f pose,
            final float x,
            final float y,
            final float z,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        // Untextured shapes all sample texture coordinate (0.5, 0.5) and use the upward normal (0,
        // 1, 0), whatever their orientation.
        VertexCompat.normal(VertexCompat.vertex(vertices, pose, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(final TianyunFenchengMeteorEntity entity) {
        // Returns the magma texture, the one the rock sphere also binds directly.
        return MAGMA_TEXTURE;
    }
}
