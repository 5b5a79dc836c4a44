/*
 * Player-shaped model for ShihunfanGhostEntity that suppresses walking motion and fixes two parts
 * in a mirrored pose on every frame, while head input still passes through to the parent
 * animation.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ShihunfanGhostEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class ShihunfanGhostModel extends PlayerModel<ShihunfanGhostEntity> {
    public ShihunfanGhostModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void m_6973_(ShihunfanGhostEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Passing zero for limbSwing and limbSwingAmount means the parent animation sees the ghost
        // as never walking, whatever its real movement.
        super.m_6973_(entity, 0.0F, 0.0F, ageInTicks, netHeadYaw, headPitch);
        // Both parts get PI on f_104203_ and zero on f_104204_, with opposite signs of 0.12 on
        // f_104205_. They are then copied into f_103374_ and f_103375_ once every value is final.
        this.f_102812_.f_104203_ = (float) Math.PI;
        this.f_102811_.f_104203_ = (float) Math.PI;
        this.f_102812_.f_104204_ = 0.0F;
        this.f_102811_.f_104204_ = 0.0F;
        this.f_102812_.f_104205_ = -0.12F;
        this.f_102811_.f_104205_ = 0.12F;
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103375_.m_104315_(this.f_102811_);
    }
}
