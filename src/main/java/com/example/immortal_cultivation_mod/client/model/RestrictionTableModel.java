/*
 * Returns fixed geometry, texture and animation locations for the restriction table block entity.
 * The three ResourceLocations are built once as constants, and every getter ignores its argument,
 * so all tables share one set of assets.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class RestrictionTableModel extends GeoModel<RestrictionTableBlockEntity> {
    /**
     * Block assets sit under the geo/block, textures/block and animations/block folders, not the
     * entity folders used by creature models.
     */
    private static final ResourceLocation MODEL = new ResourceLocation("immortal_cultivation_mod", "geo/block/restriction_table.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("immortal_cultivation_mod", "textures/block/restriction_table.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("immortal_cultivation_mod", "animations/block/restriction_table.animation.json");

    @Override
    public ResourceLocation getModelResource(RestrictionTableBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RestrictionTableBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RestrictionTableBlockEntity animatable) {
        return ANIMATION;
    }
}
