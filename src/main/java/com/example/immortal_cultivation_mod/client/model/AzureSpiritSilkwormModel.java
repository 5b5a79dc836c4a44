/*
 * Points GeckoLib at the geometry, texture and animation files for AzureSpiritSilkwormEntity, and
 * gives every instance the same three paths because no method reads its argument.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class AzureSpiritSilkwormModel extends GeoModel<AzureSpiritSilkwormEntity> {
    @Override
    public ResourceLocation getModelResource(AzureSpiritSilkwormEntity animatable) {
        // Each call builds a new ResourceLocation, and the geo, textures and animations folders
        // all use the base name azure_spirit_silkworm in the immortal_cultivation_mod namespace.
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/azure_spirit_silkworm.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AzureSpiritSilkwormEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/azure_spirit_silkworm.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AzureSpiritSilkwormEntity animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/azure_spirit_silkworm.animation.json");
    }
}
