/*
 * Points GeckoLib at the geometry, texture and animation resources used to render the shihunfan
 * item.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ShihunfanItemModel extends GeoModel<ShihunfanItem> {
    @Override
    public ResourceLocation getModelResource(ShihunfanItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/shihunfan.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(ShihunfanItem animatable) {
        // The texture comes from the entity texture folder, not the item one.
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/shihunfan.png");
    }
    @Override
    public ResourceLocation getAnimationResource(ShihunfanItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/shihunfan.animation.json");
    }
}
