/*
 * Draws the neijia chest piece with GeckoLib, using the default item geo model at armor/neijia.
 * The texture is picked per draw from the wear stage of the stack being rendered.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class NeijiaArmorRenderer extends GeoArmorRenderer<NeijiaChestplateItem> {

    /**
     * Holds one texture per wear stage. It is indexed directly by ClothingWear.stage, so every
     * stage value must fall inside this array.
     */
    private static final ResourceLocation[] TEXTURES =
            ClothingWear.textures("neijia");

    public NeijiaArmorRenderer() {
        super(new DefaultedItemGeoModel<>(new ResourceLocation(
                "immortal_cultivation_mod", "armor/neijia")));
    }

    @Override
    public ResourceLocation getTextureLocation(NeijiaChestplateItem animatable) {
        // getCurrentStack returns the stack recorded by the prepForRender call made just before
        // this draw.
        return TEXTURES[ClothingWear.stage(getCurrentStack())];
    }
}
