/*
 * Renders the jade pendant item through GeckoLib's defaulted item model, which resolves its model,
 * texture and animation from the single id immortal_cultivation_mod:jade_pendant.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class JadePendantItemRenderer extends GeoItemRenderer<JadePendantItem> {
    public JadePendantItemRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation("immortal_cultivation_mod", "jade_pendant")));
    }
}
