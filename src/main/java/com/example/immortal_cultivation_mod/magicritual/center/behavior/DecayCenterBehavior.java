/*
 * Every 20 ticks, each hostile living entity in the center's column gets two lasting effects and a
 * cloud of dark red dust. The first effect's amplifier and the amount of dust scale with the
 * center's attack count. Entities with blood or corpse affinity get shorter effects and less dust.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

public final class DecayCenterBehavior implements MagicCenterBehavior {
    /**
     * Dark red dust, size 1.15, drawn at the middle of each target's height.
     */
    private static final DustParticleOptions BLOOD_MIST = new DustParticleOptions(new Vector3f(0.42f, 0.02f, 0.04f), 1.15f);

    @Override
    public void serverTick(CenterContext context) {
        // 50/30tick 的持续时间长于20tick的刷新间隔，目标留在范围内时效果不会断档。
        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            return;
        }
        int attack = context.center().getAttackCount();
        for (LivingEntity living : CenterBehaviorUtil.livingEntities(context)) {
            if (!CenterBehaviorUtil.hostile(context, living)) {
                continue;
            }

            boolean resistant = CenterEffectSupport.hasBloodOrCorpseAffinity(living);
            int duration = resistant ? 30 : 50;
            // The amplifier is the attack count minus one, so a single attack circle gives the
            // lowest level.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19615_, duration, attack - 1, true, false, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, 0, true, false, true));
            // Dust is 8 per attack circle, or 3 when resistant, capped at 96. Attack 5 gives 40 or
            // 15; attack 12 gives 96 either way.
            int mistCount = Math.min(96, (resistant ? 3 : 8) * attack);
            context.level().m_8767_(
                    BLOOD_MIST,
                    living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.5, living.m_20189_(),
                    mistCount, 0.35, 0.45, 0.35, 0.015
            );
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
