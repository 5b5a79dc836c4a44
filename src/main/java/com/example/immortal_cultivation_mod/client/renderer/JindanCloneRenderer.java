/*
 * Renders the clone with a player model, using the skin of its stored game profile, so the clone
 * wears that profile's texture.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.JindanCloneEntity;
import com.example.immortal_cultivation_mod.forgecompat.PlayerSkin;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class JindanCloneRenderer extends HumanoidMobRenderer<JindanCloneEntity, PlayerModel<JindanCloneEntity>> {
    public JindanCloneRenderer(EntityRendererProvider.Context ctx) {
        // The true argument builds the slim-armed PlayerModel variant over the
        // ModelLayers.f_171166_ part.
        super(ctx, new PlayerModel(ctx.m_174023_(ModelLayers.f_171166_), true), 0.5f);
    }

    @Override
    public ResourceLocation m_5478_(JindanCloneEntity entity) {
        return PlayerSkin.from(entity.getGameProfile()).texture();
    }
}
