/*
 * Points GeckoLib at the hat's geometry, texture and animation files in the mod namespace. Each
 * getter ignores its argument and builds the same fixed location, so every hat shares one look.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NoobHatItemModel extends GeoModel<NoobHatItem> {

    @Override
    public ResourceLocation getModelResource(NoobHatItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/noob_hat.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(NoobHatItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/noob_hat.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NoobHatItem animatable) {
        // This file must define the idle and run animation names that NoobHatItem plays.
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/noob_hat.animation.json");
    }
}
