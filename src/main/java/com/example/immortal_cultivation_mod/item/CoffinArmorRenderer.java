/*
 * Draws the worn CoffinItem through a GeckoLib default item model that finds its files by the
 * immortal_cultivation_mod:coffin name.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class CoffinArmorRenderer extends GeoArmorRenderer<CoffinItem> {
    public CoffinArmorRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation("immortal_cultivation_mod", "coffin")));
    }
}
