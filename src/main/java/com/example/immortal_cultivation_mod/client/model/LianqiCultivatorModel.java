/*
 * Player-shaped model for LianqiCultivatorEntity that runs the same pose sequence as the Jindan
 * cultivator model. It resets parts, runs the parent animation, and then applies the shared NPC
 * guard or meditation pose. Only when neither pose applies is the casting override used.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class LianqiCultivatorModel extends PlayerModel<LianqiCultivatorEntity> {
    public LianqiCultivatorModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void m_6973_(LianqiCultivatorEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // This must come before super, otherwise offsets from a previous meditation frame would
        // persist on parts that the parent animation does not rewrite.
        NpcCultivationPose.reset(this);
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // When the shared pose handler returns true, the method returns early so the casting
        // values cannot overwrite the guard or meditation layout.
        if (NpcCultivationPose.apply(this, entity)) {
            return;
        }
        // A getCastingTicks() of zero or below leaves the parent pose unchanged. f_103375_ copies
        // f_102811_ only after all three values have been written.
        if (entity.getCastingTicks() > 0) {
            this.f_102811_.f_104203_ = -2.15F;
            this.f_102811_.f_104204_ = -0.22F;
            this.f_102811_.f_104205_ = 0.18F;
            this.f_103375_.m_104315_(this.f_102811_);
        }
    }
}
