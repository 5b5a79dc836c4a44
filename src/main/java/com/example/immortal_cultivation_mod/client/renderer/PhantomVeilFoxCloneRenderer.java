package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.PhantomVeilFoxCloneModel;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxCloneEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Draws a translucent, lilac-tinted fox clone whose size follows the entity's render scale.
 */
public final class PhantomVeilFoxCloneRenderer extends GeoEntityRenderer<PhantomVeilFoxCloneEntity> {
    public PhantomVeilFoxCloneRenderer(EntityRendererProvider.Context context) {
        super(context, new PhantomVeilFoxCloneModel());
        withScale(1.0F);
        this.f_114477_ = 0.18F;
    }

    @Override
    public RenderType getRenderType(PhantomVeilFoxCloneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Translucent render type so the reduced vertex alpha actually blends.
        return RenderType.m_110473_(texture);
    }

    @Override
    public Color getRenderColor(PhantomVeilFoxCloneEntity animatable, float partialTick, int packedLight) {
        // Tint and alpha are written into the vertex colour so they survive batched drawing.
        return Color.ofRGBA(0.86F, 0.68F, 1.0F, 0.58F);
    }

    @Override
    public void m_7392_(PhantomVeilFoxCloneEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The tint comes from getRenderColor, so no global shader colour is touched here.
        poseStack.m_85836_();
        float scale = entity.renderScale();
        // Scaling happens inside the push and pop so it does not leak into later entities.
        poseStack.m_85841_(scale, scale, scale);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }
}
