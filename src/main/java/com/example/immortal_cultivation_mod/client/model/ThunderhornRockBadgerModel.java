/*
 * GeckoLib model for ThunderhornRockBadgerEntity that uses shared, fixed asset locations. On each
 * custom animation pass it shows or hides three plate bones according to which plates the entity
 * reports having. The result is one model whose visible plates can change per badger.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class ThunderhornRockBadgerModel extends GeoModel<ThunderhornRockBadgerEntity> {

    private static final ResourceLocation MODEL = id("geo/entity/thunderhorn_rock_badger.geo.json");
    private static final ResourceLocation TEXTURE = id("textures/entity/thunderhorn_rock_badger.png");
    private static final ResourceLocation ANIMATION = id("animations/entity/thunderhorn_rock_badger.animation.json");

    @Override
    public ResourceLocation getModelResource(ThunderhornRockBadgerEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ThunderhornRockBadgerEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ThunderhornRockBadgerEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(ThunderhornRockBadgerEntity animatable, long instanceId, AnimationState<ThunderhornRockBadgerEntity> animationState) {
        // Calling super first lets the visibility writes below be the final word on these bones
        // for this pass.
        super.setCustomAnimations(animatable, instanceId, animationState);
        // Indices 0, 1 and 2 map to plate_front, plate_middle and plate_rear. For example, if
        // hasPlate(1) is false and the others are true, only the middle plate is hidden. A bone
        // missing from the geometry is skipped.
        getBone("plate_front").ifPresent(bone -> bone.setHidden(!animatable.hasPlate(0)));
        getBone("plate_middle").ifPresent(bone -> bone.setHidden(!animatable.hasPlate(1)));
        getBone("plate_rear").ifPresent(bone -> bone.setHidden(!animatable.hasPlate(2)));
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }
}
