/*
 * Provides fixed asset locations for the talisman drawing table block entity, using the block
 * folders of the mod namespace. The locations are static constants built at class load, so every
 * getter returns the same shared instance whatever table it is asked about.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class TalismanDrawingTableModel extends GeoModel<TalismanDrawingTableBlockEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("immortal_cultivation_mod", "geo/block/talisman_drawing_table.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("immortal_cultivation_mod", "textures/block/talisman_drawing_table.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("immortal_cultivation_mod", "animations/block/talisman_drawing_table.animation.json");

    @Override
    public ResourceLocation getModelResource(TalismanDrawingTableBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(TalismanDrawingTableBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(TalismanDrawingTableBlockEntity animatable) {
        return ANIMATION;
    }
}
