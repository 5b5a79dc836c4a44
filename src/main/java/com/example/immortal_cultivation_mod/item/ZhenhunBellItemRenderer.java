/*
 * Renders ZhenhunBellItem with GeckoLib's defaulted item model, which finds its geometry, texture
 * and animation from the single zhenhun_bell resource location.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class ZhenhunBellItemRenderer extends GeoItemRenderer<ZhenhunBellItem> {
    public ZhenhunBellItemRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation("immortal_cultivation_mod", "zhenhun_bell")));
    }
}
