/*
 * Maps every AmplifierFlagItem to fixed GeckoLib resource paths in the immortal_cultivation_mod
 * namespace: its own geometry and texture, plus the duration flag's animation file, which it
 * shares with DurationFlagItemModel.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class AmplifierFlagItemModel extends GeoModel<AmplifierFlagItem> {
    @Override
    public ResourceLocation getModelResource(AmplifierFlagItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/amplifier_flag.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AmplifierFlagItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/amplifier_flag.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AmplifierFlagItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/duration_flag.animation.json");
    }
}
