/*
 * Supplies fixed GeckoLib geometry, texture and animation paths for HeavyIronBracerItem. It
 * ignores the animatable passed in, so every instance gets the debug geometry, the bracer texture
 * and the bracer animation file.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HeavyIronBracerDebugItemModel extends GeoModel<HeavyIronBracerItem> {
    @Override
    public ResourceLocation getModelResource(HeavyIronBracerItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/heavy_iron_bracer_debug.geo.json");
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
