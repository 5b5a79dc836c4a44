/*
 * Gives GeckoLib fixed files for FrostspineCaveBearEntity and, after each base animation pass,
 * hides each ridge bone whose ridge the entity reports as absent through hasRidge.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class FrostspineCaveBearModel extends GeoModel<FrostspineCaveBearEntity> {
    private static final ResourceLocation MODEL = id("geo/entity/frostspine_cave_bear.geo.json");
    private static final ResourceLocation TEXTURE = id("textures/entity/frostspine_cave_bear.png");
    private static final ResourceLocation ANIMATION =
        id("animations/entity/frostspine_cave_bear.animation.json");

    @Override
    public ResourceLocation getModelResource(FrostspineCaveBearEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FrostspineCaveBearEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FrostspineCaveBearEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(
        FrostspineCaveBearEntity animatable,
        long instanceId,
        AnimationState<FrostspineCaveBearEntity> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        // Ridges 0 to 3 map to the bones ridge_0 through ridge_3, and a bone that is not in the
        // geometry is skipped because getBone returns an Optional.
        for (int i = 0; i < 4; i++) {
            // The copy is needed because the lambda below can only capture an effectively final
            // variable, and the loop counter keeps changing.
            final int ridgeIndex = i;
            getBone("ridge_" + ridgeIndex)
                .ifPresent(bone -> bone.setHidden(!animatable.hasRidge(ridgeIndex)));
        }
        // The head and neck parts of ridge 0 also follow hasRidge(0), so losing ridge 0 hides
        // three bones.
        getBone("ridge_0_head").ifPresent(bone -> bone.setHidden(!animatable.hasRidge(0)));
        getBone("ridge_0_neck").ifPresent(bone -> bone.setHidden(!animatable.hasRidge(0)));
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }
}
