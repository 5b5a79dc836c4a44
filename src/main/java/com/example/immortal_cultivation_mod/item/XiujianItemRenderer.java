/*
 * Renders XiujianItem with GeckoLib, using XiujianItemModel in every display context.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class XiujianItemRenderer extends GeoItemRenderer<XiujianItem> {
    public XiujianItemRenderer() {
        super(new XiujianItemModel());
    }
}
