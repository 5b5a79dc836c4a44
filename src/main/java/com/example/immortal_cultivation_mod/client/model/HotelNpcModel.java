package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.HotelNpcEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * The hotel keeper: player-shaped with slim arms: pose reset, vanilla animation, then the NPC pose.
 */
public class HotelNpcModel extends PlayerModel<HotelNpcEntity> {
    public HotelNpcModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void m_6973_(HotelNpcEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        NpcCultivationPose.reset(this);
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        NpcCultivationPose.apply(this, entity);
    }
}
