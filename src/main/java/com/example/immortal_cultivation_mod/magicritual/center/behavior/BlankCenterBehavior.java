/*
 * Once every 20 ticks, gives living entities inside a sphere around the center up to three buffs,
 * each scaled by the cached passive circle count of its kind. It also charges fuel that grows with
 * those counts. serverTick reads the counts as they are cached, while getFuelCostPerMinute
 * refreshes the cache before reading them.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlankCenterBehavior implements MagicCenterBehavior {
    /**
     * Highest amplifier apply will use, reached once a kind has five or more circles.
     */
    private static final int MAX_AMPLIFIER = 4;

    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            return;
        }
        MagicCenterBlockEntity center = context.center();
        MagicCenterBlockEntity.CircleCounts counts = center.getPassiveCircleCounts();
        double radius = center.getRadius();
        // The inflated box is only a coarse query. The squared-distance test below trims it to a
        // sphere around centerPoint, unlike the vertical column that the other behaviors use.
        AABB bounds = new AABB(context.pos()).m_82400_(radius);
        double radiusSq = radius * radius;
        for (LivingEntity living : context.level().m_45976_(LivingEntity.class, bounds)) {
            Vec3 pos = living.m_20182_();
            Vec3 centerPoint = center.centerPoint();
            if (pos.m_82557_(centerPoint) > radiusSq) {
                continue;
            }
            if (!CenterTargetPolicy.receivesBlankBenefit(center, living)) {
                continue;
            }
            apply(living, counts.attack(), MobEffects.f_19600_);
            apply(living, counts.defense(), MobEffects.f_19606_);
            apply(living, counts.regeneration(), MobEffects.f_19605_);
        }
    }

    /**
     * Skips a kind with no circles. Otherwise the amplifier is the count minus one, capped, so 1
     * circle gives 0 and 7 circles give min(4, 6) = 4. The 40-tick duration outlasts the 20-tick
     * pulse, so the buff stays on while the entity remains in range.
     */
    private static void apply(LivingEntity living, int count, MobEffect effect) {
        if (count <= 0) {
            return;
        }
        int amplifier = Math.min(MAX_AMPLIFIER, count - 1);
        living.m_7292_(new MobEffectInstance(effect, 40, amplifier, true, false, true));
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        context.center().refreshPassiveCircleCacheIfNeeded(false);
        MagicCenterBlockEntity.CircleCounts counts = context.center().getPassiveCircleCounts();
        // Each circle adds 10 on top of the radius cost, so counts of 2, 1 and 0 add 30.
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) + (counts.attack() + counts.defense() + counts.regeneration()) * 10;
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
