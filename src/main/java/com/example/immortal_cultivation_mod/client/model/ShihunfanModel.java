/*
 * Provides GeckoLib with fixed model, texture and animation paths for ShihunfanEntity under
 * immortal_cultivation_mod. The entity argument is unused, and each call allocates a new
 * ResourceLocation.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ShihunfanEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ShihunfanModel extends GeoModel<ShihunfanEntity> {

    @Override
    public ResourceLocation getModelResource(ShihunfanEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/shihunfan.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ShihunfanEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/shihunfan.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShihunfanEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/shihunfan.animation.json");
    }
}
