/*
 * Poses a player-shaped corpse in one of three states read from the entity. A raised, unsealed
 * corpse animates normally. A raised, sealed corpse holds a still pose with f_102812_ and
 * f_102811_ at -1.55. Any other corpse has every adjusted rotation set to zero.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class CultivatorCorpseModel extends PlayerModel<CultivatorCorpseEntity> {

    public CultivatorCorpseModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void m_6973_(CultivatorCorpseEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // In the live branch, after the normal m_6973_ pose, AnimationUtils.m_102102_ adjusts
        // f_102812_ and f_102811_ using entity.m_5912_ and ageInTicks.
        if (entity.isRaised() && !entity.isSealed()) {
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            AnimationUtils.m_102102_(this.f_102812_, this.f_102811_, entity.m_5912_(), this.f_102608_, ageInTicks);
            // These six m_104315_ calls come last in both branches, so they see each pair's final
            // values.
            this.f_102809_.m_104315_(this.f_102808_);
            this.f_103378_.m_104315_(this.f_102810_);
            this.f_103374_.m_104315_(this.f_102812_);
            this.f_103375_.m_104315_(this.f_102811_);
            this.f_103376_.m_104315_(this.f_102814_);
            this.f_103377_.m_104315_(this.f_102813_);
            return;
        }

        // Passing zero for every animation input gives a fixed base pose, which the assignments
        // below then overwrite on the six listed parts.
        super.m_6973_(entity, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        this.f_102808_.f_104203_ = 0.0F;
        this.f_102808_.f_104204_ = 0.0F;
        this.f_102810_.f_104203_ = 0.0F;
        this.f_102810_.f_104204_ = 0.0F;
        // For example, a sealed raised corpse gets -1.55 here and an unraised one gets 0.
        this.f_102812_.f_104203_ = entity.isRaised() ? -1.55F : 0.0F;
        this.f_102812_.f_104204_ = 0.0F;
        this.f_102811_.f_104203_ = entity.isRaised() ? -1.55F : 0.0F;
        this.f_102811_.f_104204_ = 0.0F;
        this.f_102814_.f_104203_ = 0.0F;
        this.f_102814_.f_104204_ = 0.0F;
        this.f_102813_.f_104203_ = 0.0F;
        this.f_102813_.f_104204_ = 0.0F;
        this.f_102809_.m_104315_(this.f_102808_);
        this.f_103378_.m_104315_(this.f_102810_);
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103376_.m_104315_(this.f_102814_);
        this.f_103377_.m_104315_(this.f_102813_);
    }
}
