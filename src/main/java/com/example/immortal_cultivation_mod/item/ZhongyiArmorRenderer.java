/*
 * Renders the zhongyi armor GeckoLib model and picks its texture for each stack from an array
 * indexed by ClothingWear.stage.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class ZhongyiArmorRenderer extends GeoArmorRenderer<ZhongyiItem> {
    /**
     * Holds one texture per stage. The stage for the current stack must stay within this array's
     * length.
     */
    private static final ResourceLocation[] TEXTURES = ClothingWear.textures("zhongyi");

    public ZhongyiArmorRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation("immortal_cultivation_mod", "armor/zhongyi")));
    }

    @Override
    public ResourceLocation getTextureLocation(ZhongyiItem animatable) {
        return TEXTURES[ClothingWear.stage(getCurrentStack())];
    }
}
