/*
 * Resolves GeckoLib resources for each DurationFlagItem from its textureName(). Variants therefore
 * differ in geometry and texture, while all of them share one animation file.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class DurationFlagItemModel extends GeoModel<DurationFlagItem> {
    @Override
    public ResourceLocation getModelResource(DurationFlagItem animatable) {
        // For a textureName of duration_flag this yields
        // immortal_cultivation_mod:geo/item/duration_flag.geo.json.
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/" + animatable.textureName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DurationFlagItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/" + animatable.textureName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(DurationFlagItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/duration_flag.animation.json");
    }
}
