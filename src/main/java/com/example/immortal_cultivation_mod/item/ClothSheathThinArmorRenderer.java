/*
 * GeckoLib armor renderer that takes its geometry from ClothSheathItemModel. It picks the texture
 * for each stack being drawn from that stack's wool.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/** The sheath takes the wool color it was sewn from. */
public class ClothSheathThinArmorRenderer extends GeoArmorRenderer<ClothSheathItem> {
    public ClothSheathThinArmorRenderer() {
        super(new ClothSheathItemModel());
    }

    @Override
    public ResourceLocation getTextureLocation(ClothSheathItem animatable) {
        // The texture depends on the stack being drawn, not on the shared item instance, so two
        // sheaths of one item can differ in color.
        return ClothSheathItem.woolTexture(getCurrentStack());
    }
}
