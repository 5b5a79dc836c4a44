/*
 * Gives GeckoLib fixed geometry, texture and animation locations for BloodApeDemonGeneralEntity,
 * and every instance shares them because the entity argument is ignored.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class BloodApeDemonGeneralModel extends GeoModel<BloodApeDemonGeneralEntity> {
    @Override
    public ResourceLocation getModelResource(BloodApeDemonGeneralEntity animatable) {
        // All three files use the base name xueyuan_yaojiang rather than one matching the entity
        // class, so renaming the assets means editing each of these three strings.
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/xueyuan_yaojiang.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(BloodApeDemonGeneralEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/xueyuan_yaojiang.png");
    }

    @Override
    public ResourceLocation getAnimationResource(BloodApeDemonGeneralEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/xueyuan_yaojiang.animation.json");
    }
}
