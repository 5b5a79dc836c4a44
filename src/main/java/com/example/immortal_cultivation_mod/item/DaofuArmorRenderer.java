/*
 * GeckoLib armor renderer for the daofu chestplate, using the armor/daofu default model. It swaps
 * textures by the wear stage of the stack being drawn.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class DaofuArmorRenderer extends GeoArmorRenderer<DaofuChestplateItem> {
    /**
     * Built once for the class; ClothingWear.stage must stay within this array's bounds or drawing
     * throws.
     */
    private static final ResourceLocation[] TEXTURES = ClothingWear.textures("daofu");

    public DaofuArmorRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation("immortal_cultivation_mod", "armor/daofu")));
    }

    @Override
    public ResourceLocation getTextureLocation(DaofuChestplateItem animatable) {
        // The texture index is read from the stack drawn in this frame, so worn and fresh robes
        // show different textures.
        return TEXTURES[ClothingWear.stage(getCurrentStack())];
    }
}
