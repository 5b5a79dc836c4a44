/*
 * Draws Blindfold2Item through a GeckoLib default item model that finds its files by the
 * immortal_cultivation_mod:blindfold2 name.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class Blindfold2ItemRenderer extends GeoItemRenderer<Blindfold2Item> {
    public Blindfold2ItemRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation("immortal_cultivation_mod", "blindfold2")));
    }
}
