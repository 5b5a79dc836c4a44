/*
 * A GeckoLib model for FuchenItem that returns fixed geometry, texture and animation paths in the
 * mod namespace. It ignores the animatable argument, so every instance shares the same resources,
 * and it creates a new ResourceLocation on each call.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FuchenItemModel
        extends GeoModel<FuchenItem> {

    @Override
    public ResourceLocation getModelResource(FuchenItem animatable) {
        return new ResourceLocation(
                "immortal_cultivation_mod",
                "geo/item/fuchen.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(FuchenItem animatable) {
        return new ResourceLocation(
                "immortal_cultivation_mod",
                "textures/item/fuchen.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(FuchenItem animatable) {
        return new ResourceLocation(
                "immortal_cultivation_mod",
                "animations/item/fuchen.animation.json"
        );
    }
}
