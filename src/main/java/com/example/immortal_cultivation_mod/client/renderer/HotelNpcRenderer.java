/*
 * Renders hotel NPCs with a humanoid model built from the ModelLayers.f_171166_ layer and a 0.5
 * shadow radius. The skin comes from NpcProfile.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.HotelNpcModel;
import com.example.immortal_cultivation_mod.entity.HotelNpcEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class HotelNpcRenderer extends HumanoidMobRenderer<HotelNpcEntity, HotelNpcModel> {
    public HotelNpcRenderer(EntityRendererProvider.Context context) {
        super(context, new HotelNpcModel(context.m_174023_(ModelLayers.f_171166_)), 0.5f);
    }

    @Override
    public ResourceLocation m_5478_(HotelNpcEntity entity) {
        return NpcProfile.skinTexture(entity, "fanren");
    }
}
