/*
 * Animates the seal's geo model falling onto its target. It hovers high with a slight bob, drops
 * with eased motion, spins about the vertical axis until landing and squashes briefly on impact.
 * Timing follows the parent technique area's age when the parent is such an area, and landing
 * comes later when that area is fully charged.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ShanbengSealModel;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ShanbengSealEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ShanbengSealRenderer extends GeoEntityRenderer<ShanbengSealEntity> {
    public ShanbengSealRenderer(EntityRendererProvider.Context context) {
        super(context, new ShanbengSealModel());
        // No shadow is drawn.
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(ShanbengSealEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        Entity parent = entity.parentEntity();
        boolean fullCharged = parent instanceof ElementalTechniqueAreaEntity area && area.fullyCharged();
        // The landing window is ticks 22 to 30 normally and ticks 30 to 40 when fully charged.
        float landingStart = fullCharged ? 30.0F : 22.0F;
        float landingEnd = fullCharged ? 40.0F : 30.0F;
        // Using the area's age keeps the seal in step with its area; any other parent, or none,
        // uses the seal's own age.
        float age = (parent instanceof ElementalTechniqueAreaEntity ? parent.f_19797_ : entity.f_19797_) + partialTick;
        float drop;
        if (age < landingStart) {
            // Before landing it hovers 9.7 up, with a sine bob of ±0.16.
            drop = 9.7F + Mth.m_14031_(age * 0.18F) * 0.16F;
        } else {
            float t = Mth.m_14036_((age - landingStart) / (landingEnd - landingStart), 0.0F, 1.0F);
            // Smoothstep easing; e.g. normal charge at age 26 gives t = 0.5, smooth = 0.5 and drop
            // = 4.85.
            float smooth = t * t * (3.0F - 2.0F * t);
            drop = Mth.m_14179_(smooth, 9.7F, 0.0F);
        }
        // Impact peaks at 1 one tick after landingEnd and falls to 0 two ticks on either side;
        // e.g. normal charge at age 31 gives a width scale of 1.07 and a height scale of 0.87.
        float impact = Mth.m_14036_(1.0F - Math.abs(age - (landingEnd + 1.0F)) / 2.0F, 0.0F, 1.0F);
        float squashXZ = 1.0F + impact * 0.07F;
        float squashY = 1.0F - impact * 0.13F;
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, drop, 0.0D);
        // Spin is 3.5 degrees per tick and stops at landingEnd.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(Math.min(age, landingEnd) * 3.5F));
        poseStack.m_85841_(squashXZ, squashY, squashXZ);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }
}
