/*
 * Gives GeckoLib the geometry, texture and animation locations for CrimsonScaleFlameLizardEntity,
 * which are the same for every instance because the argument is never read.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CrimsonScaleFlameLizardModel extends GeoModel<CrimsonScaleFlameLizardEntity> {
    @Override
    public ResourceLocation getModelResource(CrimsonScaleFlameLizardEntity animatable) {
        // Paths are relative to the immortal_cultivation_mod namespace and share the base name
        // crimson_scale_flame_lizard, and a fresh ResourceLocation is created on every call rather
        // than cached.
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/crimson_scale_flame_lizard.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CrimsonScaleFlameLizardEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/crimson_scale_flame_lizard.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CrimsonScaleFlameLizardEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/crimson_scale_flame_lizard.animation.json");
    }
}
