/*
 * Picks GeckoLib resource paths for a sheath from the kind and loaded flag fixed at construction,
 * never from the animatable passed in. Geometry depends on both, giving four files; the texture
 * depends only on the kind; and every sheath uses one animation file.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class RigidSheathModel extends GeoModel<RigidSheathItem> {
    private final RigidSheathItem.Kind kind;
    private final boolean loaded;

    public RigidSheathModel(RigidSheathItem.Kind kind, boolean loaded) {
        this.kind = kind;
        this.loaded = loaded;
    }

    @Override
    public ResourceLocation getModelResource(RigidSheathItem animatable) {
        // Example: DAO with loaded true gives geo/item/dao_sheath_with_weapon.geo.json.
        String type = kind == RigidSheathItem.Kind.DAO ? "dao" : "sword";
        String state = loaded ? "with_weapon" : "empty";
        return new ResourceLocation("immortal_cultivation_mod",
                "geo/item/" + type + "_sheath_" + state + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(RigidSheathItem animatable) {
        return kind == RigidSheathItem.Kind.DAO
                ? new ResourceLocation("immortal_cultivation_mod", "textures/item/armor/dao_sheath.png")
                : new ResourceLocation("immortal_cultivation_mod", "textures/item/armor/sword_sheath.png");
    }

    @Override
    public ResourceLocation getAnimationResource(RigidSheathItem animatable) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/item/cloth_sheath.animation.json");
    }
}
