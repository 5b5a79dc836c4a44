/*
 * Draws the vault guardian through GeckoLib's GeoEntityRenderer with VaultGuardianModel, enlarged
 * 2.301 times, and 3.5% more for the jindan variant. The render type is RenderType.m_110458_ for
 * whatever texture is passed in. preRender applies the scale before handing off to the base class.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.VaultGuardianModel;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class VaultGuardianRenderer extends GeoEntityRenderer<VaultGuardianEntity> {
    /**
     * With the jindan factor this becomes 2.301 * 1.035, about 2.38.
     */
    private static final float MODEL_SCALE = 2.301F;

    public VaultGuardianRenderer(EntityRendererProvider.Context context) {
        super(context, new VaultGuardianModel());
        this.f_114477_ = 2.64F;
    }

    @Override
    public RenderType getRenderType(
            VaultGuardianEntity animatable,
            ResourceLocation texture,
            MultiBufferSource bufferSource,
            float partialTick
    ) {
        return RenderType.m_110458_(texture);
    }

    @Override
    public void preRender(PoseStack poseStack, VaultGuardianEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float forgeRed, float forgeGreen, float forgeBlue, float forgeAlpha) {
        RenderColors.argb(forgeRed, forgeGreen, forgeBlue, forgeAlpha);
        final float scale = MODEL_SCALE * (animatable.isJindanVariant() ? 1.035F : 1.0F);
        // On a re-render pass the scale is skipped, so it is applied only on the first pass.
        if (!isReRender) {
            poseStack.m_85841_(scale, scale, scale);
        }
        // The base preRender runs after scaling and receives the colour arguments unchanged.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, forgeRed, forgeGreen, forgeBlue, forgeAlpha);
    }
}
