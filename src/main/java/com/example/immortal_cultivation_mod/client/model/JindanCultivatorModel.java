/*
 * Player-shaped model for JindanCultivatorEntity that layers NPC poses on top of the stock
 * PlayerModel animation. Each setup call first clears parts back to their initial pose, then runs
 * the parent animation, then lets NpcCultivationPose take over. A casting override is applied only
 * when no NPC pose was applied.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.JindanCultivatorEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class JindanCultivatorModel extends PlayerModel<JindanCultivatorEntity> {
    public JindanCultivatorModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void m_6973_(JindanCultivatorEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset runs before super so that values a meditation pose wrote in an earlier frame do
        // not stay on parts that super leaves untouched.
        NpcCultivationPose.reset(this);
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // A true result means the guard or meditation pose now owns the parts, so the casting
        // values below must not overwrite it.
        if (NpcCultivationPose.apply(this, entity)) {
            return;
        }
        // The override applies only while getCastingTicks() is positive, and f_103375_ is given
        // f_102811_ after all three values are set so it picks up the final ones.
        if (entity.getCastingTicks() > 0) {
            this.f_102811_.f_104203_ = -2.15F;
            this.f_102811_.f_104204_ = -0.22F;
            this.f_102811_.f_104205_ = 0.18F;
            this.f_103375_.m_104315_(this.f_102811_);
        }
    }
}
