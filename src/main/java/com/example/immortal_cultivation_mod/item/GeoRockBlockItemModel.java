/*
 * Resolves GeckoLib model, texture and animation locations from the item's modelName(), so every
 * rock block item shares this one model class and differs only by the name it reports.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Block item model named after the block: geo/block/<name>.geo.json and its texture and animation. */
public class GeoRockBlockItemModel extends GeoModel<GeoRockBlockItem> {
    @Override
    public ResourceLocation getModelResource(GeoRockBlockItem animatable) {
        // A modelName() of "x" yields immortal_cultivation_mod:geo/block/x.geo.json; the texture
        // and animation paths below follow the same pattern with their own folder and suffix.
        return new ResourceLocation("immortal_cultivation_mod", "geo/block/" + animatable.modelName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GeoRockBlockItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/block/" + animatable.modelName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(GeoRockBlockItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/block/" + animatable.modelName() + ".animation.json");
    }
}
