/*
 * Draws the fox with a GeckoLib model at a chosen size, scaling the model and f_114477_ together
 * and using a translucent render type so texture alpha blends.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.PhantomVeilFoxModel;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class PhantomVeilFoxRenderer extends GeoEntityRenderer<PhantomVeilFoxEntity> {
    public PhantomVeilFoxRenderer(EntityRendererProvider.Context context) {
        // Scale 1 keeps the model at its own size and sets f_114477_ to 0.7.
        this(context, 1.0F);
    }

    public PhantomVeilFoxRenderer(EntityRendererProvider.Context context, float scale) {
        super(context, new PhantomVeilFoxModel());
        withScale(scale);
        // Grows in step with the model, e.g. scale 2 gives 1.4.
        this.f_114477_ = 0.7F * scale;
    }

    @Override
    public RenderType getRenderType(PhantomVeilFoxEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Overrides the render type chosen for every fox draw call.
        return RenderType.m_110473_(texture);
    }
}
