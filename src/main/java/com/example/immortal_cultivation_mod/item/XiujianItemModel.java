/*
 * Gives GeckoLib fixed xiujian geometry, texture and animation locations in the
 * immortal_cultivation_mod namespace, ignoring the animatable argument.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class XiujianItemModel extends GeoModel<XiujianItem> {
    @Override
    public ResourceLocation getModelResource(XiujianItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/xiujian.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(XiujianItem animatable) {
        // The texture sits under item/armor, unlike the geometry and animation paths, which sit
        // directly under item.
        return new ResourceLocation("immortal_cultivation_mod", "textures/" +
                "item/armor/xiujian.png");
    }

    @Override
    public ResourceLocation getAnimationResource(XiujianItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/" +
                "item/xiujian.animation.json");
    }
}
