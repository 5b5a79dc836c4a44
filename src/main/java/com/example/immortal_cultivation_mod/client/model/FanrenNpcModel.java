/*
 * Poses a slim-armed, player-shaped model for the mortal NPC in a fixed order on every call.
 * NpcCultivationPose.reset runs first, then the inherited PlayerModel animation, and
 * NpcCultivationPose.apply last, so the NPC pose overrides what the parent animation set.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.FanrenNpcEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Player-shaped mortal with slim arms: pose reset, vanilla animation, then the NPC pose.
 */
public class FanrenNpcModel extends PlayerModel<FanrenNpcEntity> {
    public FanrenNpcModel(ModelPart root) {
        // The true flag selects the slim-arm variant of the player model.
        super(root, true);
    }

    @Override
    public void m_6973_(FanrenNpcEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        NpcCultivationPose.reset(this);
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        NpcCultivationPose.apply(this, entity);
    }
}
