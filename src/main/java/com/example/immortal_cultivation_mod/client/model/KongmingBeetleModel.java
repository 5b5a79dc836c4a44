/*
 * Supplies GeckoLib with the model, texture and animation locations for KongmingBeetleEntity. All
 * three getters ignore the entity and return the same fixed paths under immortal_cultivation_mod,
 * building a new ResourceLocation on each call.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class KongmingBeetleModel extends GeoModel<KongmingBeetleEntity> {

    @Override
    public ResourceLocation getModelResource(KongmingBeetleEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/kongming_beetle.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(KongmingBeetleEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/kongming_beetle.png");
    }

    @Override
    public ResourceLocation getAnimationResource(KongmingBeetleEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/kongming_beetle.animation.json");
    }
}
