/*
 * Gives GeckoLib the geometry, texture and animation locations for
 * CrimsonSkyFlameFloodDragonEntity, and every instance gets the same files because the argument is
 * not read.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CrimsonSkyFlameFloodDragonModel extends GeoModel<CrimsonSkyFlameFloodDragonEntity> {
    @Override
    public ResourceLocation getModelResource(CrimsonSkyFlameFloodDragonEntity animatable) {
        // The three paths share the base name crimson_sky_flame_flood_dragon under the
        // immortal_cultivation_mod namespace, and a new ResourceLocation is built on each call.
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/crimson_sky_flame_flood_dragon.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CrimsonSkyFlameFloodDragonEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/crimson_sky_flame_flood_dragon.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CrimsonSkyFlameFloodDragonEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/crimson_sky_flame_flood_dragon.animation.json");
    }
}
