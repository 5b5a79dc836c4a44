/*
 * Renders the protective pendant item from IdentityItems through GeckoLib, with
 * ProtectiveJadePendantItemModel supplying its model.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class ProtectiveJadePendantItemRenderer extends GeoItemRenderer<IdentityItems.ProtectivePendantItem> {
    public ProtectiveJadePendantItemRenderer() {
        super(new ProtectiveJadePendantItemModel());
    }
}
