package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class NoobHatArmorRenderer extends GeoArmorRenderer<NoobHatItem> {

    public NoobHatArmorRenderer() {
        super(new NoobHatItemModel());
    }

    // The model's root bone serves as the head bone.
    @Override
    public GeoBone getHeadBone() {
        // Returns null if the model has no "root" bone, which leaves the hat without a head bone
        // to follow.
        return getGeoModel().getBone("root").orElse(null);
    }
}
