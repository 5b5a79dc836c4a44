/*
 * A neutral effect that, each time the duration is a multiple of 10, calls `m_20095_()` and
 * `m_7311_(0)` on an entity whose `m_6060_()` check holds.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class DampEffect extends MobEffect implements BackportedEffectTick {
    public DampEffect() {
        super(MobEffectCategory.NEUTRAL, 0x2F88C9);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % 10 == 0;
    }

    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.m_6060_()) {
            entity.m_20095_();
            entity.m_7311_(0);
        }
        return true;
    }
}
