/*
 * Gives GeckoLib fixed resource locations for WantengVineEntity: a geometry file and an animation
 * file under the mod's entity folders, and a texture taken from textures/block. The entity
 * argument is never read, so every instance uses the same three assets.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.WantengVineEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class WantengVineModel extends GeoModel<WantengVineEntity> {
    @Override
    public ResourceLocation getModelResource(WantengVineEntity entity) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/wanteng_vine.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(WantengVineEntity entity) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/block/lingmu_log.png");
    }

    @Override
    public ResourceLocation getAnimationResource(WantengVineEntity entity) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/wanteng_vine.animation.json");
    }
}
