/*
 * Supplies fixed geometry, animation and texture locations for VaultGuardianEntity, with all three
 * built once through the id helper and shared by every instance. No custom bone handling is done,
 * so the animation file alone drives the model.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class VaultGuardianModel extends GeoModel<VaultGuardianEntity> {
    /**
     * The id helper prefixes the mod namespace, so these constants hold only paths relative to the
     * mod's assets.
     */
    private static final ResourceLocation MODEL =
            id("geo/entity/vault_guardian.geo.json");

    private static final ResourceLocation ANIMATION =
            id("animations/entity/vault_guardian.animation.json");

    private static final ResourceLocation TEXTURE =
            id("textures/entity/vault_guardian.png");

    @Override
    public ResourceLocation getModelResource(VaultGuardianEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(VaultGuardianEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(VaultGuardianEntity animatable) {
        return ANIMATION;
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }
}
