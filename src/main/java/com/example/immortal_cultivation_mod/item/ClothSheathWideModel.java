/*
 * Cloth sheath model that swaps in the wide geometry while keeping the parent's wool texture and
 * animation.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

public class ClothSheathWideModel extends ClothSheathItemModel {
    @Override
    public ResourceLocation getModelResource(ClothSheathItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/cloth_sheath_wide.geo.json");
    }
}
