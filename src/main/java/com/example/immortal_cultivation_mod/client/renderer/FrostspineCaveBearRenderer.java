/*
 * Renders the cave bear from its GeckoLib model at twice the model's size.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.FrostspineCaveBearModel;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class FrostspineCaveBearRenderer extends GeoEntityRenderer<FrostspineCaveBearEntity> {
    public FrostspineCaveBearRenderer(EntityRendererProvider.Context context) {
        super(context, new FrostspineCaveBearModel());
        withScale(2.0F);
        // f_114477_ is set to 2.9 here; the plume renderer sets the same field to 0.
        this.f_114477_ = 2.9F;
    }
}
