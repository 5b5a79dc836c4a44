/*
 * Draws a portal entity as three stacked, tinted, double-sided textured squares that fade in, fade
 * out and gently pulse. The render override derives an alpha and a scale factor from the entity's
 * tick age, positions and tilts the pose, then calls renderLayer once per square. renderLayer
 * scales a unit quad and hands each corner to vertex, which writes it with a fixed light value.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.CosmicVoidPortalEntity;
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

public final class CosmicVoidPortalRenderer extends EntityRenderer<CosmicVoidPortalEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("immortal_cultivation_mod",
            "textures/entity/break_void_portal.png");

    /**
     * Sets f_114477_ to zero for this renderer.
     */
    public CosmicVoidPortalRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0;
    }

    @Override
    public void m_7392_(CosmicVoidPortalEntity entity, float yaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Age in ticks including the fraction of the current tick, so every value derived below
        // changes smoothly between ticks.
        float age = entity.f_19797_ + partialTick;
        // Ticks remaining before age 200; it goes negative once the entity is older than that.
        float disappearance = 200.0F - age;
        // Rises with age / 7 between the bounds 0 and 1 given to m_14036_, so at age 3.5 this is
        // 0.5 and from age 7 on it is 1.
        float opening = Mth.m_14036_(age / 7.0F, 0.0F, 1.0F);
        // Works like opening but counts down over the last 14 ticks: at age 193, disappearance is
        // 7 and this is 0.5; at age 200 or later it is 0.
        float closing = Mth.m_14036_(disappearance / 14.0F, 0.0F, 1.0F);
        // Scale factor that swings at most 0.045 either side of 1 as age advances, giving a slow
        // pulse.
        float bloom = 1.0F + Mth.m_14031_(age * 0.13F) * 0.045F;
        // Product of the two ramps, so alpha is 1 only between age 7 and age 186.
        float alpha = opening * closing;

        // Balanced by the m_85849_ call below, so the lift and tilts applied here affect only the
        // three layers.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, 2.25D, 0.0D);
        // Turns the portal by the negated yaw, then adds a small oscillating tilt of at most 1.25
        // scaled by m_14031_ of the age.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(age * 0.045F) * 1.25F));

        // Largest and faintest layer first (22% of alpha), then a mid layer at 52%, then the
        // smallest in untinted white at full alpha; their depth offsets of 0.03, 0.01 and -0.01
        // separate the three planes.
        renderLayer(poseStack, buffers, 4.85F * bloom, 0.03F, 0.48F, 0.16F, 1.0F, alpha * 0.22F);
        renderLayer(poseStack, buffers, 4.45F * bloom, 0.01F, 0.72F, 0.42F, 1.0F, alpha * 0.52F);
        renderLayer(poseStack, buffers, 4.1F * bloom, -0.01F, 1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();

        // Passes the fixed light value rather than packedLight, matching the value vertex writes
        // for every corner.
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, 0xF000F0);
    }

    /**
     * Draws one square of side size, centred on the current origin and offset along the third axis
     * by depth. The second set of four vertices repeats the corners in reverse order with normalZ
     * -1, so the square is drawn from both sides. Texture v is 1 at y -0.5 and 0 at y 0.5.
     */
    private static void renderLayer(PoseStack poseStack, MultiBufferSource buffers,
                                    float size, float depth, float r, float g, float b, float alpha) {
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, 0.0F, depth);
        poseStack.m_85841_(size, size, size);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(TEXTURE));
        vertex(consumer, pose, -0.5F, -0.5F, 0.0F, 1.0F, r, g, b, alpha, 1.0F);
        vertex(consumer, pose, 0.5F, -0.5F, 1.0F, 1.0F, r, g, b, alpha, 1.0F);
        vertex(consumer, pose, 0.5F, 0.5F, 1.0F, 0.0F, r, g, b, alpha, 1.0F);
        vertex(consumer, pose, -0.5F, 0.5F, 0.0F, 0.0F, r, g, b, alpha, 1.0F);
        vertex(consumer, pose, -0.5F, 0.5F, 0.0F, 0.0F, r, g, b, alpha, -1.0F);
        vertex(consumer, pose, 0.5F, 0.5F, 1.0F, 0.0F, r, g, b, alpha, -1.0F);
        vertex(consumer, pose, 0.5F, -0.5F, 1.0F, 1.0F, r, g, b, alpha, -1.0F);
        vertex(consumer, pose, -0.5F, -0.5F, 0.0F, 1.0F, r, g, b, alpha, -1.0F);
        poseStack.m_85849_();
    }

    /**
     * Writes one corner at z 0 through the current pose matrix, with colour, texture coordinates,
     * a fixed overlay and a fixed light value, and a normal that points only along the third axis
     * (0, 0, normalZ).
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float u, float v,
                               float r, float g, float b, float alpha, float normalZ) {
        VertexCompat.normal(VertexCompat.vertex(consumer, pose, x, y, 0.0F)
                .m_85950_(r, g, b, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0), 0.0F, 0.0F, normalZ).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(CosmicVoidPortalEntity entity) {
        return TEXTURE;
    }
}
