/*
 * Every 20 ticks, heals and cleanses each entity in the center's column that CenterTargetPolicy
 * allows to receive beneficial effects. Each target gets an effect at amplifier 1 for 50 ticks, a
 * 40-point cut to the counter read by m_20094_, removal of two effects when they are at their
 * lowest level, and a small qi restore with particles.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class SanctuaryCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            return;
        }
        for (LivingEntity living : CenterBehaviorUtil.livingEntities(context)) {
            if (!CenterTargetPolicy.receivesBeneficialEffect(context.center(), living)) {
                continue;
            }
            living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 50, 1, true, false, true));
            // Clamped at 0, so the counter never goes negative.
            living.m_7311_(Math.max(0, living.m_20094_() - 40));
            removeMinorEffect(living, MobEffects.f_19614_);
            removeMinorEffect(living, MobEffects.f_19613_);
            // One hundredth of max qi, at least 1. Max qi 250 restores 2; max qi 50 rounds down to
            // 0 and is raised to 1.
            int qi = Math.max(1, CenterEffectSupport.maxQi(living) / 100);
            CenterEffectSupport.restoreQi(living, qi);
            context.level().m_8767_(ParticleTypes.f_123748_, living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.55, living.m_20189_(), 5, 0.3, 0.45, 0.3, 0.01);
        }
    }

    // 只清除最低等级（放大等级为0）的效果。
    private static void removeMinorEffect(LivingEntity living, MobEffect effect) {
        MobEffectInstance instance = living.m_21124_(effect);
        // A null instance means the entity lacks the effect, so nothing is removed.
        if (instance != null && instance.m_19564_() == 0) {
            living.m_21195_(effect);
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // Twice the base radius cost.
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 2;
    }

    @Override
    public boolean supportsHostileMobSetting() {
        return true;
    }

    @Override
    public boolean supportsPassiveMobSetting() {
        return true;
    }
}
