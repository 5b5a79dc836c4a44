/*
 * Points GeckoLib at fixed geometry, texture and animation files for the palm entity. Every
 * instance shares the same three resources, because the animatable argument is ignored in all
 * three lookups.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ZhenshanPalmEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model of the mountain-shaking palm; the resources share the zhenshan_palm base name. */
public final class ZhenshanPalmModel extends GeoModel<ZhenshanPalmEntity> {
    /**
     * A new ResourceLocation is built on each call rather than held in a constant.
     */
    @Override
    public ResourceLocation getModelResource(ZhenshanPalmEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/zhenshan_palm.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ZhenshanPalmEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/zhenshan_palm.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ZhenshanPalmEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/zhenshan_palm.animation.json");
    }
}
