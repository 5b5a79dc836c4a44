/*
 * Gives GeckoLib the whip's geometry, texture and animation files in the immortal_cultivation_mod
 * namespace, returning the same fixed paths for every WhipItem instance.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class WhipItemModel extends GeoModel<WhipItem> {
    @Override
    public ResourceLocation getModelResource(WhipItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/whip.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(WhipItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/whip.png");
    }

    @Override
    public ResourceLocation getAnimationResource(WhipItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/whip.animation.json");
    }
}
