/*
 * Gives GeckoLib the assets for XuanjinZhengEntity. Only the geometry varies, and it is chosen
 * from the entity's seal value; the texture and animation paths are fixed.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class XuanjinZhengModel extends GeoModel<XuanjinZhengEntity> {
    @Override
    public ResourceLocation getModelResource(XuanjinZhengEntity entity) {
        // Seal values below 6 append _seal_ and the value to the file name, while 6 and above use
        // the plain xuanjin_zheng.geo.json.
        String suffix = entity.seal() < 6 ? "_seal_" + entity.seal() : "";
        return new ResourceLocation("immortal_cultivation_mod", "geo/entity/xuanjin_zheng" + suffix + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(XuanjinZhengEntity entity) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/entity/xuanjin_zheng.png");
    }

    @Override
    public ResourceLocation getAnimationResource(XuanjinZhengEntity entity) {
        return new ResourceLocation("immortal_cultivation_mod", "animations/entity/xuanjin_zheng.animation.json");
    }
}
