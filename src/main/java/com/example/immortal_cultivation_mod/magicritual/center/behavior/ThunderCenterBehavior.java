/*
 * Drives a thunder ritual center. When the center's 60-period trigger fires, it ranks hostile
 * living entities from CenterBehaviorUtil by current qi, highest first, and spreads the center's
 * attack count over them in turn. Each chosen target then gets one lightning bolt per hit and a
 * single combined damage call. The same call also applies qi-regeneration suppression and
 * particles. Fuel cost is four times the radius base cost, and both the hostile and the passive
 * mob settings are enabled.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;

public final class ThunderCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        // Nothing runs unless shouldTriggerEvery accepts the m_46467_ value with period 60.
        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 60)) {
            return;
        }
        // Sorting highest qi first means the strongest targets take the extra hits when attacks do
        // not divide evenly.
        List<LivingEntity> targets = CenterBehaviorUtil.livingEntities(context).stream()
                .filter(entity -> CenterBehaviorUtil.hostile(context, entity))
                .sorted(Comparator.comparingInt(CenterEffectSupport::currentQi).reversed())
                .toList();
        if (targets.isEmpty()) {
            return;
        }
        int attackCount = context.center().getAttackCount();
        // LinkedHashMap keeps the qi order, so strikes happen strongest first.
        Map<LivingEntity, Integer> hitsByTarget = new LinkedHashMap<>();
        for (int attack = 0; attack < attackCount; attack++) {
            // Round robin: 5 attacks over 2 targets gives indices 0,1,0,1,0, so the first target
            // gets 3 hits and the second 2. With fewer attacks than targets, only the first
            // attackCount targets are hit.
            LivingEntity target = targets.get(attack % targets.size());
            hitsByTarget.merge(target, 1, Integer::sum);
        }
        for (Map.Entry<LivingEntity, Integer> entry : hitsByTarget.entrySet()) {
            strike(context, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Spawns hitCount bolts but applies damage, regeneration suppression and particles once,
     * scaled by hitCount.
     */
    private static void strike(CenterContext context, LivingEntity target, int hitCount) {
        for (int hit = 0; hit < hitCount; hit++) {
            LightningBolt lightning = EntityType.f_20465_.m_20615_(context.level());
            if (lightning != null) {
                lightning.m_20219_(target.m_20182_());
                lightning.m_20874_(true);
                context.level().m_7967_(lightning);
            }
        }
        // Per-hit damage is 20 plus 1% of m_21233_. For example, 200 gives 22, then 27.5 with the
        // 1.25 bonus, then 13.75 if the 雷 element also halves it.
        float damage = 20.0F + target.m_21233_() * 0.01F;
        if (target.m_20071_() || target.m_146888_() > 0
                || target.m_21023_(ModEffects.FROZEN.get())
                || target.m_21023_(ModEffects.FROZEN_QI.get())) {
            damage *= 1.25F;
        }
        if (CenterEffectSupport.hasMethodElement(target, "雷")) {
            damage *= 0.5F;
        }
        // A single call carries every hit, so 3 hits of 22 deal 66 at once.
        target.m_6469_(target.m_269291_().m_269425_(), damage * hitCount);
        CenterEffectSupport.suppressQiRegeneration(target, 100);
        SpellImpactParticles.lightning(context.level(), target.m_20182_());
        // The particle count grows by 36 per hit and caps at 144, which is reached at 4 hits.
        context.level().m_8767_(
                ParticleTypes.f_175830_,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_(),
                Math.min(144, 36 * hitCount),
                0.55D,
                0.8D,
                0.55D,
                0.12D);
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 4;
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
