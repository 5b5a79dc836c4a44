/*
 * Points GeckoLib at the ShanbengSealEntity geometry and animation in the mod namespace. The
 * texture comes from the minecraft namespace, reusing the vanilla tuff block image, so no texture
 * file of the mod's own is needed for this entity.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ShanbengSealEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ShanbengSealModel extends GeoModel<ShanbengSealEntity> {

    @Override
    public ResourceLocation getModelResource(ShanbengSealEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/shanbeng_seal.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ShanbengSealEntity animatable) {
        return new ResourceLocation("minecraft", "textures/block/tuff.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShanbengSealEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/shanbeng_seal.animation.json");
    }
}
