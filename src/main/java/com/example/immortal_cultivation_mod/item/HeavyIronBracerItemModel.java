/*
 * Points GeckoLib at the standard bracer's geometry, texture and animation files in the mod's
 * namespace. The same three paths are returned for every bracer instance, and the renderer swaps
 * in other models for mirror and fist-bone stacks.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HeavyIronBracerItemModel extends GeoModel<HeavyIronBracerItem> {
    @Override
    public ResourceLocation getModelResource(HeavyIronBracerItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/heavy_iron_bracer.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(HeavyIronBracerItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/heavy_iron_bracer.png");
    }

    @Override
    public ResourceLocation getAnimationResource(HeavyIronBracerItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/heavy_iron_bracer.animation.json");
    }
}
