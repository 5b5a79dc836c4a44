/*
 * Periodically hurts hostile living entities around a magic ritual center and drains their qi.
 * When the center's trigger check passes with a period of 20, each hostile entity takes damage
 * scaled by the center's attack count. It is also passed to m_7311_ and to m_21195_ with both
 * FROZEN effects, then loses qi, and any qi that cannot be drained becomes extra damage. Entities
 * with the matched method element get half the base damage, half the fire ticks and a smaller qi
 * drain.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;

public final class ScorchingCenterBehavior implements MagicCenterBehavior {

    private static final float MAX_HEALTH_BONUS_DAMAGE = 50.0F;


    @Override
    public void serverTick(CenterContext context) {

        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            return;
        }

        int attackCount = context.center().getAttackCount();

        for (LivingEntity entity : CenterBehaviorUtil.livingEntities(context)) {
            if (!CenterBehaviorUtil.hostile(context, entity)) {
                continue;
            }

            boolean fireAffinity = CenterEffectSupport.hasMethodElement(entity, "火");
            // The bonus is 0.5% of m_21233_, capped at 50. For example, 2000 gives a bonus of 10,
            // so the base is 12, or 6 with fire affinity, before it is multiplied by attackCount.
            float maxHealthBonus = Math.min(MAX_HEALTH_BONUS_DAMAGE, entity.m_21233_() * 0.005F);
            float baseDamage = 2.0F + maxHealthBonus;
            if (fireAffinity) {
                baseDamage *= 0.5F;
            }
            entity.m_6469_(entity.m_269291_().m_269425_(), baseDamage * attackCount);

            int fireTicks = fireAffinity ? 30 : 60;
            // Taking the larger of the current value and the new one means a longer existing count
            // is never shortened.
            entity.m_7311_(Math.max(entity.m_20094_(), fireTicks * attackCount));

            entity.m_21195_(ModEffects.FROZEN.get());
            entity.m_21195_(ModEffects.FROZEN_QI.get());

            // Integer division gives 0 when maxQi is below the divisor, so the floor of 1 always
            // drains something. For example, maxQi 550 gives 5 without fire affinity, or 2 with
            // it.
            int baseQiDrain = Math.max(1, CenterEffectSupport.maxQi(entity) / (fireAffinity ? 200 : 100));
            // Multiplying in long and capping at Integer.MAX_VALUE avoids int overflow for large
            // attack counts.
            int qiDrain = (int) Math.min(Integer.MAX_VALUE, (long) baseQiDrain * attackCount);
            int actuallyDrained = CenterEffectSupport.drainQi(entity, qiDrain);
            int missingQi = qiDrain - actuallyDrained;
            // Qi that could not be drained is dealt as extra damage
            if (missingQi > 0) {
                entity.m_6469_(entity.m_269291_().m_269425_(), Math.max(1.0F, missingQi));
            }

            // The particle count grows by 12 per attack and is capped at 96, which is reached at 8
            // attacks.
            context.level().m_8767_(
                    ParticleTypes.f_123744_,
                    entity.m_20185_(),
                    entity.m_20186_() + 0.1D,
                    entity.m_20189_(),
                    Math.min(96, 12 * attackCount),
                    0.3D,
                    0.12D,
                    0.3D,
                    0.025D
            );
        }

    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // Fuel scales with the center's radius through the shared base cost, tripled for this
        // behavior.
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 3;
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
