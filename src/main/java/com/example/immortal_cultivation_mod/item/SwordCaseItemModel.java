/*
 * Points GeckoLib at the geometry, texture and animation resources used to render the sword case
 * item.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SwordCaseItemModel extends GeoModel<SwordCaseItem> {
    @Override public ResourceLocation getModelResource(SwordCaseItem animatable) {return new ResourceLocation("immortal_cultivation_mod", "geo/item/sword_case.geo.json");}
    /**
     * The texture is taken from the armor subfolder of the item textures.
     */
    @Override public ResourceLocation getTextureResource(SwordCaseItem animatable) {return new ResourceLocation("immortal_cultivation_mod", "textures/item/armor/sword_case.png");}
    @Override public ResourceLocation getAnimationResource(SwordCaseItem animatable) {return new ResourceLocation("immortal_cultivation_mod", "animations/item/sword_case.animation.json");}
}
