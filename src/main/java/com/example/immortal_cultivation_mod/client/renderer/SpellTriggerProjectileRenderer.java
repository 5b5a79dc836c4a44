/*
 * Draws spell-trigger projectiles in one of three ways chosen by spellId: a lightning corridor of
 * hand-built quads for leixiao_guanyun, a spinning orb and halo pair of item models for dari_zhen
 * and rilun, and nothing beyond the superclass call for any other id. The corridor path orients
 * the pose along the entity's velocity and then calls helpers that draw from it. Each helper takes
 * the current pose matrix, requests a consumer for RenderType.m_234338_ on the white texture, and
 * emits four-vertex faces through glowQuad and glowVertex. The model path scales and spins the
 * pose and hands item stacks to the item renderer. Every branch ends with the superclass call.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SpellTriggerProjectileRenderer extends EntityRenderer<SpellTriggerProjectileEntity> {
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");

    public SpellTriggerProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0f;
    }

    @Override
    public void m_7392_(SpellTriggerProjectileEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        String spellId = entity.spellId();
        // leixiao_guanyun gets the lightning corridor, dari_zhen and rilun share the orb-and-halo
        // models, and any other spell id reaches only the superclass call.
        if ("leixiao_guanyun".equals(spellId)) {
            renderLeixiao(entity, partialTick, poseStack, buffer);
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        boolean solarSpell = "dari_zhen".equals(spellId);
        boolean sunWheelSpell = "rilun".equals(spellId);
        if (!solarSpell && !sunWheelSpell) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        // An activated dari_zhen stops drawing its models once solarImpactTicks passes 4, leaving
        // only the superclass call.
        if (solarSpell && entity.activated() && entity.solarImpactTicks() > 4) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        float age = entity.f_19797_ + partialTick;
        float breathing = 0.96f + Mth.m_14031_(age * 0.65f) * 0.06f;
        float baseScale = sunWheelSpell ? 0.62f : 0.74f;
        // Example: a dari_zhen with chargeScale 1.99 or more gets 0.74 × 1.22 ≈ 0.903 before
        // breathing, while an rilun below that threshold gets 0.62. Breathing then multiplies by
        // 0.96 plus a small time-varying term.
        float chargeBoost = entity.chargeScale() >= 1.99f ? 1.22f : 1f;
        float scale = baseScale * chargeBoost * breathing;
        if (solarSpell && entity.activated()) {
            // Over the four impact ticks the orb shrinks toward 12% of its size. At
            // solarImpactTicks 2 with partialTick 0, progress is 0.5 and the factor is 0.12 + 0.5
            // × 0.88 = 0.56.
            float impactProgress = Mth.m_14036_((entity.solarImpactTicks() + partialTick) / 4.0f, 0f, 1f);
            scale *= 0.12f + (1f - impactProgress) * 0.88f;
        }
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 7.5f));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(18f + age * 2.1f));
        poseStack.m_85841_(scale, scale, scale);
        renderModel(new ItemStack(ModItems.SPELL_MODEL_SOLAR_ORB.get()), entity, poseStack, buffer);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The halo spins on different axes and at different rates from the orb, and is drawn at
        // 82% of the orb's scale.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90f + age * 5.0f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-age * 9.0f));
        poseStack.m_85841_(scale * 0.82f, scale * 0.82f, scale * 0.82f);
        renderModel(new ItemStack(ModItems.SPELL_MODEL_SOLAR_HALO.get()), entity, poseStack, buffer);
        poseStack.m_85849_();

        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Aligns everything to the direction of travel. It then draws a fading tube, a bright narrow
     * bolt over a wider dim one, five spinning rings and a fan of branches. A velocity with
     * squared length under 1e-6 draws nothing, since no direction can be derived from it.
     */
    private static void renderLeixiao(SpellTriggerProjectileEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        Vec3 velocity = entity.m_20184_();
        if (velocity.m_82556_() < 1.0e-6) {
            return;
        }
        double horizontalLength = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        // Yaw and pitch come from the velocity components and are converted from radians to
        // degrees for the axis rotations below.
        float yaw = (float) (Mth.m_14136_(-velocity.f_82479_, velocity.f_82481_) * (180.0 / Math.PI));
        float pitch = (float) (Mth.m_14136_(velocity.f_82480_, horizontalLength) * (180.0 / Math.PI));
        float age = entity.f_19797_ + partialTick;
        // momentum is momentumSnapshot/100, passed through m_14036_ with limits 0 and 1. At a
        // snapshot of 50 it is 0.5: the core bolt's half-width becomes 0.0455 and the corridor's
        // base alpha becomes 0.26 before pulse.
        float momentum = Mth.m_14036_(entity.momentumSnapshot() / 100f, 0f, 1f);
        float pulse = 0.88f + 0.12f * Mth.m_14031_(age * 2.4f);

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));

        renderCorridor(poseStack, buffer, 0.34f, -1.10f, 4.8f, 0.12f, 0.92f, 1.00f, (0.20f + momentum * 0.12f) * pulse, 24);
        renderBolt(poseStack, buffer, -1.25f, 5.15f, 0.038f + momentum * 0.015f, 0.82f, 0.96f, 1.00f, 0.98f);
        renderBolt(poseStack, buffer, -0.90f, 4.70f, 0.095f + momentum * 0.025f, 0.18f, 0.70f, 1.00f, 0.44f);

        for (int index = 0; index < 5; index++) {
            // Rings sit at z = 0.35, 1.21, 2.07, 2.93 and 3.79, each 0.05 wide. Later rings are
            // dimmer, with alpha falling from 0.48 to 0.30. They also spin slower, from 5.0 to 3.2
            // degrees per unit of age.
            float z = 0.35f + index * 0.86f;
            float ringRadius = 0.43f + 0.035f * Mth.m_14031_(age * 1.7f + index);
            renderAxisRing(poseStack, buffer, z, ringRadius - 0.025f, ringRadius + 0.025f, 0.16f, 0.94f, 1.00f, 0.48f - index * 0.045f, 28, age * (5.0f - index * 0.45f));
        }
        renderLightningBranches(poseStack, buffer, age, momentum);
        poseStack.m_85849_();
    }

    /**
     * Draws an open tube of side quads around the z axis, one per segment, so 24 segments gives 15
     * degrees each. The front rim carries 68% of alpha and the back rim 0, so the tube fades out
     * toward backZ.
     */
    private static void renderCorridor(PoseStack poseStack, MultiBufferSource buffer, float radius, float frontZ, float backZ, float red, float green, float blue, float alpha, int segments) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        for (int segment = 0; segment < segments; segment++) {
            float a0 = 6.2831855F * segment / segments;
            float a1 = 6.2831855F * (segment + 1) / segments;
            float x0 = Mth.m_14089_(a0) * radius;
            float y0 = Mth.m_14031_(a0) * radius;
            float x1 = Mth.m_14089_(a1) * radius;
            float y1 = Mth.m_14031_(a1) * radius;
            glowVertex(consumer, matrix, x0, y0, frontZ, 0f, 0f, red, green, blue, alpha * 0.68f);
            glowVertex(consumer, matrix, x1, y1, frontZ, 1f, 0f, red, green, blue, alpha * 0.68f);
            glowVertex(consumer, matrix, x1, y1, backZ, 1f, 1f, red, green, blue, 0f);
            glowVertex(consumer, matrix, x0, y0, backZ, 0f, 1f, red, green, blue, 0f);
        }
    }

    /**
     * Draws two quads crossed at right angles along z, one in the x-z plane and one in the y-z
     * plane, so the bolt shows from either side. glowQuad fades each one from frontZ to
     * transparent at backZ.
     */
    private static void renderBolt(PoseStack poseStack, MultiBufferSource buffer, float frontZ, float backZ, float halfWidth, float red, float green, float blue, float alpha) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        glowQuad(consumer, matrix, -halfWidth, 0f, frontZ, halfWidth, 0f, frontZ, halfWidth, 0f, backZ, -halfWidth, 0f, backZ, red, green, blue, alpha);
        glowQuad(consumer, matrix, 0f, -halfWidth, frontZ, 0f, halfWidth, frontZ, 0f, halfWidth, backZ, 0f, -halfWidth, backZ, red, green, blue, alpha);
    }

    private static void renderLightningBranches(PoseStack poseStack, MultiBufferSource buffer, float age, float momentum) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        // Draws seven branches once momentum reaches 0.75, otherwise four.
        int branchCount = momentum >= 0.75f ? 7 : 4;
        for (int index = 0; index < branchCount; index++) {
            // Each branch turns 2.39996 radians past the previous one, and all of them drift with
            // age. Lengths cycle through 0.18, 0.27 and 0.36 by index%3, plus momentum × 0.12.
            float angle = index * 2.39996f + age * 0.19f;
            float z = -0.45f + index * 0.68f;
            float length = 0.18f + (index % 3) * 0.09f + momentum * 0.12f;
            float x = Mth.m_14089_(angle) * length;
            float y = Mth.m_14031_(angle) * length;
            float halfWidth = 0.018f;
            // The base straddles the axis at z and the tip sits 0.28 further back, offset by (x,
            // y). glowQuad makes the tip transparent.
            glowQuad(consumer, matrix, -halfWidth, 0f, z, halfWidth, 0f, z, x + halfWidth, y, z + 0.28f, x - halfWidth, y, z + 0.28f, 0.62f, 0.92f, 1.00f, 0.78f);
        }
    }

    /**
     * Draws a flat annulus in the plane at z. The inner edge uses alpha and the outer edge 62% of
     * it. rotationDegrees is converted to radians (0.017453292 per degree) and offsets every
     * segment.
     */
    private static void renderAxisRing(PoseStack poseStack, MultiBufferSource buffer, float z, float innerRadius, float outerRadius, float red, float green, float blue, float alpha, int segments, float rotationDegrees) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        float rotation = rotationDegrees * 0.017453292F;
        for (int segment = 0; segment < segments; segment++) {
            float a0 = rotation + 6.2831855F * segment / segments;
            float a1 = rotation + 6.2831855F * (segment + 1) / segments;
            glowVertex(consumer, matrix, Mth.m_14089_(a0) * innerRadius, Mth.m_14031_(a0) * innerRadius, z, 0f, 1f, red, green, blue, alpha);
            glowVertex(consumer, matrix, Mth.m_14089_(a1) * innerRadius, Mth.m_14031_(a1) * innerRadius, z, 1f, 1f, red, green, blue, alpha);
            glowVertex(consumer, matrix, Mth.m_14089_(a1) * outerRadius, Mth.m_14031_(a1) * outerRadius, z, 1f, 0f, red, green, blue, alpha * 0.62f);
            glowVertex(consumer, matrix, Mth.m_14089_(a0) * outerRadius, Mth.m_14031_(a0) * outerRadius, z, 0f, 0f, red, green, blue, alpha * 0.62f);
        }
    }

    /**
     * The first two vertices carry alpha and the last two carry zero, so each quad fades from the
     * x0–x1 edge to the x2–x3 edge. Callers order the corners to choose which end fades.
     */
    private static void glowQuad(VertexConsumer consumer, Matrix4f matrix, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float red, float green, float blue, float alpha) {
        glowVertex(consumer, matrix, x0, y0, z0, 0f, 0f, red, green, blue, alpha);
        glowVertex(consumer, matrix, x1, y1, z1, 1f, 0f, red, green, blue, alpha);
        glowVertex(consumer, matrix, x2, y2, z2, 1f, 1f, red, green, blue, 0f);
        glowVertex(consumer, matrix, x3, y3, z3, 0f, 1f, red, green, blue, 0f);
    }

    /**
     * Emits one vertex with colour, uv, the OverlayTexture.f_118083_ overlay, light 15728880 and
     * an upward normal. Every caller emits four in a row per face.
     */
    private static void glowVertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z, float u, float v, float red, float green, float blue, float alpha) {
        VertexCompat.normal(VertexCompat.vertex(consumer, matrix, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880), 0f, 1f, 0f)
                .m_5752_();
    }

    private static void renderModel(ItemStack stack, SpellTriggerProjectileEntity entity, PoseStack poseStack, MultiBufferSource buffer) {
        // Uses the FIXED display context and light 15728880, the same value the glow vertices use,
        // so these models ignore the entity's packedLight. The entity's m_9236_() and m_19879_()
        // values are passed through.
        Minecraft.m_91087_().m_91291_().m_269128_(
                stack,
                ItemDisplayContext.FIXED,
                15728880,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                entity.m_9236_(),
                entity.m_19879_()
        );
    }

    @Override
    public ResourceLocation m_5478_(SpellTriggerProjectileEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
