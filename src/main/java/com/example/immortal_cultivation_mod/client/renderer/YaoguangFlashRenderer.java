/*
 * Draws a flash entity as two nested glowing spheres and a flat ring on the equator. All three
 * write through SpellGlowBuffers at full brightness. Each frame, the radius grows from 0.35 to the
 * entity's radius with an ease-out over 8 ticks. Meanwhile the colours fade out between ages 2 and
 * 10, and the outer sphere pulses slightly. Drawing runs inside a SpellGlowBuffers support scope,
 * opened with whether SpellRibbonRenderer finds a spell for the entity. Try-with-resources closes
 * that scope even if drawing throws.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.YaoguangFlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** 闪光实体渲染器：缓动扩张的发光球体与赤道光环，随时间淡出。 */
public final class YaoguangFlashRenderer extends EntityRenderer<YaoguangFlashEntity> {
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");

    public YaoguangFlashRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero shadow radius; the flash casts no shadow.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(YaoguangFlashEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        try (SpellGlowBuffers.SupportScope ignoredSupport =
                     SpellGlowBuffers.support(SpellRibbonRenderer.spell(entity) != null)) {
            // Age includes the partial tick, so growth and fade move smoothly between ticks.
            float age = entity.f_19797_ + partialTick;
            // Progress runs from 0 to 1 over the first 8 ticks and then holds at 1.
            float progress = Mth.m_14036_(age / 8.0F, 0.0F, 1.0F);
            // Cubic ease-out 1 − (1 − p)³. At age 4, p = 0.5 gives eased = 0.875, so most of the
            // growth happens early.
            float eased = 1.0F - (1.0F - progress) * (1.0F - progress) * (1.0F - progress);
            // Blend from 0.35 to radius(). With a radius of 3 and eased 0.875, this gives 0.35 +
            // 0.875 × 2.65 ≈ 2.67. A radius below 0.35 makes the flash shrink instead of grow.
            float radius = 0.35F + eased * (entity.radius() - 0.35F);
            // Fade holds at 1 until age 2, then falls linearly to 0 at age 10; age 6 gives 1 − 0.5
            // = 0.5.
            float fade = 1.0F - Mth.m_14036_((age - 2.0F) / 8.0F, 0.0F, 1.0F);
            // The sine pulse swings between 0.84 and 1.0; only the outer sphere's alpha uses it.
            float pulse = 0.92F + 0.08F * Mth.m_14031_(age * 1.8F);

            poseStack.m_85836_();
            renderSphere(poseStack, buffer, radius, 1.0F, 0.92F, 0.56F, 0.19F * fade * pulse);
            // The inner sphere sits at 94% of the radius, with paler colour and lower alpha and no
            // pulse.
            renderSphere(poseStack, buffer, radius * 0.94F, 1.0F, 1.0F, 0.88F, 0.075F * fade);
            // The ring's centre line lies 1.5% beyond the sphere radius, and at up to 0.72 alpha
            // it is the most opaque part.
            renderEquator(poseStack, buffer, radius * 1.015F, 1.0F, 0.78F, 0.18F, 0.72F * fade);
            poseStack.m_85849_();
            // Called after the pop, so super sees the stack unchanged by this method.
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    /**
     * Emits 12 latitude bands by 24 longitude slices as 288 quads of four vertices, from the south
     * pole at −π/2 to the north pole at π/2. u runs 0 to 1 around the longitude and v runs 0 to 1
     * from south to north. The pose matrix is read once, so it reflects the stack at call time.
     */
    private static void renderSphere(PoseStack poseStack, MultiBufferSource buffer, float radius,
                                     float red, float green, float blue, float alpha) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        int longitudeSegments = 24;
        int latitudeSegments = 12;
        for (int latitudeIndex = 0; latitudeIndex < latitudeSegments; latitudeIndex++) {
            float latitude0 = -(float) Math.PI * 0.5F + (float) Math.PI * latitudeIndex / latitudeSegments;
            float latitude1 = -(float) Math.PI * 0.5F + (float) Math.PI * (latitudeIndex + 1) / latitudeSegments;
            float v0 = (float) latitudeIndex / latitudeSegments;
            float v1 = (float) (latitudeIndex + 1) / latitudeSegments;
            for (int longitudeIndex = 0; longitudeIndex < longitudeSegments; longitudeIndex++) {
                float longitude0 = (float) Math.PI * 2.0F * longitudeIndex / longitudeSegments;
                float longitude1 = (float) Math.PI * 2.0F * (longitudeIndex + 1) / longitudeSegments;
                float u0 = (float) longitudeIndex / longitudeSegments;
                float u1 = (float) (longitudeIndex + 1) / longitudeSegments;
                // Corners run (lat0, lon0), (lat1, lon0), (lat1, lon1), (lat0, lon1) around each
                // quad. In the bands touching the poles, two corners share the pole point, so
                // those quads collapse to triangles.
                sphereVertex(vertices, pose, radius, latitude0, longitude0, u0, v0, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, latitude1, longitude0, u0, v1, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, latitude1, longitude1, u1, v1, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, latitude0, longitude1, u1, v0, red, green, blue, alpha);
            }
        }
    }

    /**
     * Builds a flat ring in the y = 0 plane from 48 quads, each spanning 7.5 degrees. Each quad
     * runs between radius − 0.055 and radius + 0.055, so the band stays 0.11 wide whatever the
     * flash size.
     */
    private static void renderEquator(PoseStack poseStack, MultiBufferSource buffer, float radius,
                                      float red, float green, float blue, float alpha) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        float halfWidth = 0.055F;
        for (int segment = 0; segment < 48; segment++) {
            float angle0 = (float) Math.PI * 2.0F * segment / 48.0F;
            float angle1 = (float) Math.PI * 2.0F * (segment + 1) / 48.0F;
            vertex(vertices, pose, Mth.m_14089_(angle0) * (radius - halfWidth), 0.0F,
                    Mth.m_14031_(angle0) * (radius - halfWidth), red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(angle1) * (radius - halfWidth), 0.0F,
                    Mth.m_14031_(angle1) * (radius - halfWidth), red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(angle1) * (radius + halfWidth), 0.0F,
                    Mth.m_14031_(angle1) * (radius + halfWidth), red, green, blue, alpha);
            vertex(vertices, pose, Mth.m_14089_(angle0) * (radius + halfWidth), 0.0F,
                    Mth.m_14031_(angle0) * (radius + halfWidth), red, green, blue, alpha);
        }
    }

    /**
     * Places a point on the unit sphere from latitude and longitude, scales it by radius, and
     * reuses the unit direction as the normal. For example, latitude 0 and longitude 0 give normal
     * (1, 0, 0) and position (radius, 0, 0).
     */
    private static void sphereVertex(VertexConsumer vertices, Matrix4f pose, float radius,
                                     float latitude, float longitude, float u, float v,
                                     float red, float green, float blue, float alpha) {
        float cosLatitude = Mth.m_14089_(latitude);
        float normalX = cosLatitude * Mth.m_14089_(longitude);
        float normalY = Mth.m_14031_(latitude);
        float normalZ = cosLatitude * Mth.m_14031_(longitude);
        // Light 0x00F000F0 is fixed, so the sphere ignores world light and draws full bright.
        VertexCompat.normal(VertexCompat.vertex(vertices, pose, normalX * radius, normalY * radius, normalZ * radius)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(0x00F000F0), normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * Ring vertex with its UV fixed at the texture centre and an upward normal, matching the
     * ring's flat y = 0 plane.
     */
    private static void vertex(VertexConsumer vertices, Matrix4f pose,
                               float x, float y, float z, float red, float green, float blue, float alpha) {
        VertexCompat.normal(VertexCompat.vertex(vertices, pose, x, y, z)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(0.5F, 0.5F)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(0x00F000F0), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(YaoguangFlashEntity entity) {
        return WHITE_TEXTURE;
    }
}
