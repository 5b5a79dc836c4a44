/*
 * Renders the beast entity with its GeckoLib model at default scale and sets f_114477_ to 1.1 for
 * this renderer.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CultivationBestiaryBeastModel;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class CultivationBestiaryBeastRenderer extends GeoEntityRenderer<CultivationBestiaryBeastEntity> {
    public CultivationBestiaryBeastRenderer(final EntityRendererProvider.Context context) {
        super(context, new CultivationBestiaryBeastModel());
        f_114477_ = 1.1F;
    }
}
