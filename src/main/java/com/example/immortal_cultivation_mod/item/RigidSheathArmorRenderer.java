package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/** One renderer per sheath kind, empty or holding its weapon. */
public class RigidSheathArmorRenderer extends GeoArmorRenderer<RigidSheathItem> {
    /**
     * kind and loaded both pick the model, so each combination needs its own instance.
     */
    public RigidSheathArmorRenderer(RigidSheathItem.Kind kind, boolean loaded) {
        super(new RigidSheathModel(kind, loaded));
    }
}
