/*
 * Poses ZhujiCultivatorEntity on a player model by layering a shared cultivation pose and a
 * casting arm pose over the parent's animation.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class ZhujiCultivatorModel extends PlayerModel<ZhujiCultivatorEntity> {
    public ZhujiCultivatorModel(ModelPart part) {
        super(part, true);
    }

    @Override
    public void m_6973_(ZhujiCultivatorEntity entity, float walkAnimation, float walkAmount, float ageInTicks,
                        float headYaw, float headPitch) {
        // Reset comes before super and apply comes after it; when apply returns true its pose
        // stands and the casting pose is skipped.
        NpcCultivationPose.reset(this);
        super.m_6973_(entity, walkAnimation, walkAmount, ageInTicks, headYaw, headPitch);
        if (NpcCultivationPose.apply(this, entity)) {
            return;
        }
        // While casting, three fields of f_102811_ are set to fixed values, and f_102811_ is then
        // passed to f_103375_.m_104315_.
        if (entity.getCastingTicks() > 0) {
            this.f_102811_.f_104203_ = -2.15F;
            this.f_102811_.f_104204_ = -0.22F;
            this.f_102811_.f_104205_ = 0.18F;
            this.f_103375_.m_104315_(this.f_102811_);
        }
    }
}
