/*
 * Points every ZhenpanItem at fixed GeckoLib geometry, texture and animation files in the
 * immortal_cultivation_mod namespace. The animatable argument is ignored, so all zhenpan items
 * render with the same model, texture and animations.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ZhenpanItemModel extends GeoModel<ZhenpanItem> {
    @Override
    public ResourceLocation getModelResource(ZhenpanItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/zhenpan.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ZhenpanItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/zhenpan.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ZhenpanItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/zhenpan.animation.json");
    }
}
