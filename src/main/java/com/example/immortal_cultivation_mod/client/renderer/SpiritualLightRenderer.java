/*
 * Draws a glowing light as four nested translucent spheres at the entity origin, each smaller and
 * more opaque than the last, plus three tiny motes orbiting around them. All spheres go through
 * one consumer for the white texture, built from the current pose matrix, with a constant full
 * light value. The superclass call receives that same light instead of packedLight.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SpiritualLightEntity;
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

public final class SpiritualLightRenderer extends EntityRenderer<SpiritualLightEntity> {
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");

    public SpiritualLightRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SpiritualLightEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float time = entity.f_19797_ + partialTick;
        // breathe scales all four shells together. At breathe 1 their radii are 0.58, 0.34, 0.145
        // and 0.072, with alpha rising from 0.045 to 0.96, so the core looks near solid and the
        // outer shell barely visible.
        float breathe = 1.0F + Mth.m_14031_(time * 0.11F) * 0.055F;
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));

        sphere(consumer, matrix, 0.58F * breathe, 1.00F, 0.91F, 0.66F, 0.045F, Vec3.f_82478_);
        sphere(consumer, matrix, 0.34F * breathe, 1.00F, 0.95F, 0.78F, 0.130F, Vec3.f_82478_);
        sphere(consumer, matrix, 0.145F * breathe, 1.00F, 0.98F, 0.88F, 0.480F, Vec3.f_82478_);
        sphere(consumer, matrix, 0.072F * breathe, 1.00F, 1.00F, 0.96F, 0.960F, Vec3.f_82478_);

        for (int index = 0; index < 3; index++) {
            // The three motes start a third of a turn apart and orbit at slightly different speeds
            // and radii (0.23, 0.265, 0.30). Each bobs vertically by up to 0.095 at 1.7 times its
            // orbit angle.
            double angle = time * (0.022 + index * 0.004) + index * 6.2831855F / 3.0;
            double radius = 0.23 + index * 0.035;
            Vec3 offset = new Vec3(Math.cos(angle) * radius, Math.sin(angle * 1.7 + index) * 0.095, Math.sin(angle) * radius);
            sphere(consumer, matrix, 0.018F, 1.00F, 0.96F, 0.78F, 0.720F, offset);
        }
        // 15728880 replaces packedLight so the superclass call uses the same full light as the
        // spheres.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, 15728880);
    }

    /**
     * Builds a latitude-longitude sphere of 8 stacks by 16 slices: 128 quads, or 512 vertices.
     * With seven spheres, each frame emits 3,584 vertices. Latitude runs from −π/2 to π/2 in
     * radians.
     */
    private static void sphere(VertexConsumer consumer, Matrix4f matrix, float radius, float red, float green, float blue, float alpha, Vec3 offset) {
        int stacks = 8;
        int slices = 16;
        for (int stack = 0; stack < stacks; stack++) {
            float v0 = -1.5707964F + 3.1415927F * stack / stacks;
            float v1 = -1.5707964F + 3.1415927F * (stack + 1) / stacks;
            for (int slice = 0; slice < slices; slice++) {
                float u0 = 6.2831855F * slice / slices;
                float u1 = 6.2831855F * (slice + 1) / slices;
                sphereVertex(consumer, matrix, radius, v0, u0, red, green, blue, alpha, offset);
                sphereVertex(consumer, matrix, radius, v1, u0, red, green, blue, alpha, offset);
                sphereVertex(consumer, matrix, radius, v1, u1, red, green, blue, alpha, offset);
                sphereVertex(consumer, matrix, radius, v0, u1, red, green, blue, alpha, offset);
            }
        }
    }

    /**
     * Places one vertex at the given latitude and longitude on a sphere of the given radius
     * centred on offset. uv is fixed at the middle of the white texture, and the normal points up
     * whatever the surface direction.
     */
    private static void sphereVertex(VertexConsumer consumer, Matrix4f matrix, float radius, float vertical, float horizontal, float red, float green, float blue, float alpha, Vec3 offset) {
        float horizontalScale = Mth.m_14089_(vertical);
        Vec3 local = offset.m_82520_(
                horizontalScale * Mth.m_14089_(horizontal) * radius,
                Mth.m_14031_(vertical) * radius,
                horizontalScale * Mth.m_14031_(horizontal) * radius
        );
        VertexCompat.normal(VertexCompat.vertex(consumer, matrix, (float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880), 0f, 1f, 0f)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(SpiritualLightEntity entity) {
        return WHITE_TEXTURE;
    }
}
