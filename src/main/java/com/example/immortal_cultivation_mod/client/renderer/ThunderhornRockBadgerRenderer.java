/*
 * Draws the badger through GeckoLib's GeoEntityRenderer with a new ThunderhornRockBadgerModel at
 * scale 1.0, and sets the inherited f_114477_ to 1.20, a field the ward renderer sets to zero.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ThunderhornRockBadgerModel;
import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ThunderhornRockBadgerRenderer
        extends GeoEntityRenderer<ThunderhornRockBadgerEntity> {
    public ThunderhornRockBadgerRenderer(EntityRendererProvider.Context context) {
        super(context, new ThunderhornRockBadgerModel());
        withScale(1.0F);
        this.f_114477_ = 1.20F;
    }
}
