/*
 * Draws the worn FlagItem through a GeckoLib default item model that finds its files by the
 * immortal_cultivation_mod:flag name.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class FlagArmorRenderer extends GeoArmorRenderer<FlagItem> {
    public FlagArmorRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation("immortal_cultivation_mod", "flag")));
    }
}
