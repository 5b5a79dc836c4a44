/*
 * Resolves a GeckoLib block model's three resources from the block entity's modelName(), so one
 * model class serves any rock variant that supplies a name. For example, a name of boulder maps to
 * geo/block/boulder.geo.json, textures/block/boulder.png and
 * animations/block/boulder.animation.json.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Block model named after the block entity's model: geo/block/<name>.geo.json and its texture and animation. */
public class GeoRockModel extends GeoModel<GeoRockBlockEntity> {
    @Override
    public ResourceLocation getModelResource(GeoRockBlockEntity animatable) {
        // Each lookup rereads modelName() and builds a new location, so nothing is cached between
        // calls.
        return new ResourceLocation("immortal_cultivation_mod", "geo/block/" + animatable.modelName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GeoRockBlockEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/block/" + animatable.modelName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(GeoRockBlockEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/block/" + animatable.modelName() + ".animation.json");
    }
}
