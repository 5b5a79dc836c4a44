/*
 * Resolves the geometry, texture and animation files for IdentityItems.ProtectivePendantItem in
 * the mod namespace. Each getter ignores the animatable and returns a fixed location, so all
 * pendants share the same resources.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ProtectiveJadePendantItemModel extends GeoModel<IdentityItems.ProtectivePendantItem> {

    @Override
    public ResourceLocation getModelResource(IdentityItems.ProtectivePendantItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/item/protective_jade_pendant.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(IdentityItems.ProtectivePendantItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/item/protective_jade_pendant.png");
    }

    @Override
    public ResourceLocation getAnimationResource(IdentityItems.ProtectivePendantItem animatable) {
        // The animation path uses the jade_pendant name instead of protective_jade_pendant, so it
        // must be renamed separately from the model and texture.
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/jade_pendant.animation.json");
    }
}
