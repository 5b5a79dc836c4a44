/*
 * Supplies GeckoLib with the clone entity's assets, which are the same three phantom_veil_fox
 * files that PhantomVeilFoxModel uses. Unlike that model, it does not override
 * setCustomAnimations, so the spirit_mask bone is never hidden or shown here and keeps whatever
 * state the geometry and animation give it.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxCloneEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class PhantomVeilFoxCloneModel extends GeoModel<PhantomVeilFoxCloneEntity> {

    /**
     * Built once at class load, so every getter call returns the same shared instances instead of
     * allocating new ones.
     */
    private static final ResourceLocation MODEL = id("geo/entity/phantom_veil_fox.geo.json");
    private static final ResourceLocation TEXTURE = id("textures/entity/phantom_veil_fox.png");
    private static final ResourceLocation ANIMATION = id("animations/entity/phantom_veil_fox.animation.json");

    @Override
    public ResourceLocation getModelResource(PhantomVeilFoxCloneEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PhantomVeilFoxCloneEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(PhantomVeilFoxCloneEntity animatable) {
        return ANIMATION;
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }
}
