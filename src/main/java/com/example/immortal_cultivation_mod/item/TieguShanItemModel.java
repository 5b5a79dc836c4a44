/*
 * Points GeckoLib at the fan's geometry, texture and animation files under the
 * immortal_cultivation_mod namespace; the animation file must define the animation.tiegu_shan.open
 * and animation.tiegu_shan.close names that TieguShanItem plays.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TieguShanItemModel extends GeoModel<TieguShanItem> {
    @Override
    public ResourceLocation getModelResource(TieguShanItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/tiegu_shan.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TieguShanItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/tiegu_shan.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TieguShanItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/tiegu_shan.animation.json");
    }
}
