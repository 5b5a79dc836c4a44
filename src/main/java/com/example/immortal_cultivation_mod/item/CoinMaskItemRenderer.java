/*
 * Draws CoinMaskItem with the CoinMaskItemModel geometry.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class CoinMaskItemRenderer extends GeoItemRenderer<CoinMaskItem> {
    public CoinMaskItemRenderer() {
        super(new CoinMaskItemModel());
    }
}
