/*
 * Points GeckoLib at the geometry, texture and animation files for FuchenBindingPlumeEntity, all
 * in the immortal_cultivation_mod namespace. Each getter ignores the entity passed in and builds a
 * new ResourceLocation on every call, so all instances share the same three assets.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FuchenBindingPlumeModel extends GeoModel<FuchenBindingPlumeEntity> {

    @Override
    public ResourceLocation getModelResource(FuchenBindingPlumeEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/fuchen_binding_plume.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(FuchenBindingPlumeEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/fuchen_binding_plume.png");
    }

    @Override
    public ResourceLocation getAnimationResource(FuchenBindingPlumeEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/fuchen_binding_plume.animation.json");
    }
}
