/*
 * Every 20 ticks, chills each hostile living entity in the center's column. It applies a slowing
 * effect, raises the freeze counter by the attack count, adds a frozen-qi effect whose level
 * follows that counter, deals damage once the counter reaches 100, and spawns particles. Entities
 * whose method element is "冰" take a weaker slow and half the damage.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class FrostCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            return;
        }
        int attack = context.center().getAttackCount();
        for (LivingEntity living : CenterBehaviorUtil.livingEntities(context)) {
            if (!CenterBehaviorUtil.hostile(context, living)) {
                continue;
            }

            boolean resistant = CenterEffectSupport.hasMethodElement(living, "冰");
            // Resistant targets get amplifier 0 instead of 1.
            int slowAmplifier = resistant ? 0 : 1;
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, slowAmplifier, true, false, true));

            living.m_20095_();
            int freezeIncrease = 40 * attack;
            // 冻结值最多累积到完全冻结所需刻数再多80。
            living.m_146917_(Math.min(living.m_146891_() + 80, living.m_146888_() + freezeIncrease));
            int freeze = living.m_146888_();
            // A counter of 180 gives level 1, 200 or more gives the cap of 2, and below 100 gives
            // 0.
            int qiAmp = Math.min(2, freeze / 100);
            living.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(), 60, qiAmp, true, false, true));

            if (freeze >= 100) {
                // Damage per pulse is 2 per attack circle, or 1 when resistant, using the damage
                // source from m_269109_.
                living.m_6469_(living.m_269291_().m_269109_(), (resistant ? 1.0f : 2.0f) * attack);
            }
            context.level().m_8767_(ParticleTypes.f_175821_, living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.5, living.m_20189_(), Math.min(96, 8 * attack), 0.35, 0.45, 0.35, 0.02);
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // Three times the base radius cost.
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
