/*
 * Renders Kongming Beetles through GeckoLib, with each renderer taking its geometry from its own
 * new KongmingBeetleModel.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.KongmingBeetleModel;
import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Standard GeckoLib renderer for Kongming Beetles. */
public final class KongmingBeetleRenderer extends GeoEntityRenderer<KongmingBeetleEntity> {
    public KongmingBeetleRenderer(EntityRendererProvider.Context context) {
        super(context, new KongmingBeetleModel());
        // A scale of 1 leaves the model at its authored size; f_114477_ is then set to 0.9f on
        // this renderer.
        withScale(1f);
        f_114477_ = 0.9f;
    }
}
