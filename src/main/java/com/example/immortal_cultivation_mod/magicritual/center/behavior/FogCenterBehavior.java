/*
 * Every 20 ticks, fogs each entity in the center's column that the circle affects. Players go
 * through FogEffect.applyFromCenter with the center's position and radius; other entities get the
 * fog effect directly.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.effect.custom.FogEffect;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class FogCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            return;
        }
        for (LivingEntity living : CenterBehaviorUtil.livingEntities(context)) {
            if (!context.center().isAffectedByCircle(living)) continue;
            if (living instanceof ServerPlayer player) {
                FogEffect.applyFromCenter(player, context.pos(), context.center().getRadius());
            } else {
                // 60 ticks spans three pulses, so the fog holds between refreshes and lapses
                // within 60 ticks of leaving.
                living.m_7292_(new MobEffectInstance(ModEffects.FOG.get(), 60, 0, true, false, true));
            }
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // One and a half times the base cost, rounded up: a base of 5 gives 7.5, which becomes 8.
        return (int) Math.ceil(CenterFuelController.baseRadiusCost(context.center().getRadius()) * 1.5);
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
