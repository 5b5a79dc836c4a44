/*
 * Renders FanrenNpcEntity with a FanrenNpcModel baked from the f_171166_ layer and 0.5F as the
 * third argument. The texture is picked per entity by NpcProfile.skinTexture.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.FanrenNpcModel;
import com.example.immortal_cultivation_mod.entity.FanrenNpcEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer da entidade FanrenNpcEntity — usa {@link FanrenNpcModel} e a
 * textura de skin obtida do perfil do NPC.
 */
public class FanrenNpcRenderer extends HumanoidMobRenderer<FanrenNpcEntity, FanrenNpcModel> {

    public FanrenNpcRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FanrenNpcModel(ctx.m_174023_(ModelLayers.f_171166_)), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(FanrenNpcEntity entity) {
        // The entity is passed along with the "fanren" argument, so the skin can differ from one
        // NPC to another.
        return NpcProfile.skinTexture(entity, "fanren");
    }
}
