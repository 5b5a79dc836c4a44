/*
 * Points GeckoLib at the coin mask's geometry, texture and animation files, all in the mod
 * namespace; none of the paths depend on the animatable passed in, so every mask uses the same
 * three files.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class CoinMaskItemModel extends GeoModel<CoinMaskItem> {
    @Override
    public ResourceLocation getModelResource(CoinMaskItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/coin_mask.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CoinMaskItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/coin_mask.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CoinMaskItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/coin_mask.animation.json");
    }
}
