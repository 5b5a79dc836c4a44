/*
 * A GeckoLib model for HeavyIronBracerItem that returns fixed yaoyuan_fist_bone geometry, texture
 * and animation locations. It ignores the animatable argument, so every instance shares the same
 * assets.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class YaoyuanFistBoneItemModel extends GeoModel<HeavyIronBracerItem> {
    @Override
    public ResourceLocation getModelResource(HeavyIronBracerItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/yaoyuan_fist_bone.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(HeavyIronBracerItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/yaoyuan_fist_bone.png");
    }

    @Override
    public ResourceLocation getAnimationResource(HeavyIronBracerItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/yaoyuan_fist_bone.animation.json");
    }
}
