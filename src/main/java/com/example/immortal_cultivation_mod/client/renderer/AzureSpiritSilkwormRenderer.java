/*
 * Renders the silkworm entity with GeckoLib's GeoEntityRenderer and an AzureSpiritSilkwormModel,
 * drawn at 0.65 scale, with f_114477_ set to 0.28.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.AzureSpiritSilkwormModel;
import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AzureSpiritSilkwormRenderer extends GeoEntityRenderer<AzureSpiritSilkwormEntity> {

    public AzureSpiritSilkwormRenderer(EntityRendererProvider.Context context) {
        super(context, new AzureSpiritSilkwormModel());
        withScale(0.65F);
        this.f_114477_ = 0.28F;
    }
}
