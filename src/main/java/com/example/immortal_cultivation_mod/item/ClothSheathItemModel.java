/*
 * Tells GeckoLib how to draw the cloth sheath: the thin geometry, the game's white wool block
 * texture and the sheath animation file.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ClothSheathItemModel extends GeoModel<ClothSheathItem> {
    @Override
    public ResourceLocation getModelResource(ClothSheathItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/cloth_sheath_thin.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ClothSheathItem animatable) {
        // Always white wool here, whatever colour the stack stores.
        return new ResourceLocation("textures/block/white_wool.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ClothSheathItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/cloth_sheath.animation.json");
    }
}
