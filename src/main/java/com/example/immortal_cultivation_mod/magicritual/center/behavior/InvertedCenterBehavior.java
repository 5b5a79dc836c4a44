/*
 * Every 20 ticks, gives each entity in the center's column that the circle affects the inverted
 * control effect for 60 ticks. Because that outlasts the pulse, the effect holds while the entity
 * stays inside and lapses within 60 ticks of leaving. Targets are chosen by isAffectedByCircle
 * rather than by the hostile test.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class InvertedCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            return;
        }
        for (LivingEntity living : CenterBehaviorUtil.livingEntities(context)) {
            if (!context.center().isAffectedByCircle(living)) continue;
            living.m_7292_(new MobEffectInstance(ModEffects.INVERTED_CONTROL.get(), 60, 0, true, false, true));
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
