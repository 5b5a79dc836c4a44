/*
 * GeckoLib model for medicine cabinet block entities whose assets and drawer animation depend on
 * the entity's variant. The three resource getters build paths from variant().modelName().
 * setCustomAnimations then slides one bone per drawer by the entity's interpolated drawer
 * progress.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.MedicineCabinetBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class MedicineCabinetModel extends GeoModel<MedicineCabinetBlockEntity> {

    @Override
    public ResourceLocation getModelResource(MedicineCabinetBlockEntity animatable) {
        // For example, a modelName of "x" gives immortal_cultivation_mod:geo/block/x.geo.json, and
        // the texture and animation getters follow the same folder/name+suffix pattern.
        return resource("geo/block", animatable.variant().modelName(), ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MedicineCabinetBlockEntity animatable) {
        return resource("textures/block", animatable.variant().modelName(), ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(MedicineCabinetBlockEntity animatable) {
        return resource("animations/block", animatable.variant().modelName(), ".animation.json");
    }

    @Override
    public void setCustomAnimations(MedicineCabinetBlockEntity animatable, long instanceId, AnimationState<MedicineCabinetBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        float partialTick = animationState.getPartialTick();
        // Bones are looked up as drawer_0 up to drawer_(drawerCount-1). A count of zero touches no
        // bones, and a bone that is missing from the geometry is skipped by ifPresent.
        for (int drawer = 0; drawer < animatable.variant().drawerCount(); drawer++) {
            float pull = animatable.drawerProgress(drawer, partialTick);
            // Z offset is -5 times pull; for example, a pull of 0.5 moves the drawer to -2.5, and
            // a pull of 0 leaves it at 0.
            getBone("drawer_" + drawer).ifPresent(bone -> bone.setPosZ(-5F * pull));
        }
    }

    /**
     * Joins folder, "/", name and suffix under the mod namespace, so folder must not end with a
     * slash and suffix must include its leading dot.
     */
    private static ResourceLocation resource(String folder, String name, String suffix) {
        return new ResourceLocation("immortal_cultivation_mod", folder + "/" + name + suffix);
    }
}
