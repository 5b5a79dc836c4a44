/*
 * Mob effect that deals a fixed 2.0 damage to its holder on every duration that is a multiple of
 * 20 ticks, regardless of amplifier.
 */
package com.example.immortal_cultivation_mod.magicritual.effect.custom;

import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class BleedingEffect extends MobEffect implements BackportedEffectTick {

    public BleedingEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // 每20 ticks触发一次伤害
        return duration % 20 == 0;
    }

    @Override
    public boolean cultivation$applyEffectTick(LivingEntity pLivingEntity, int pAmplifier) {
        // 对实体造成魔法伤害
        pLivingEntity.m_6469_(pLivingEntity.m_269291_().m_269425_(), 2.0F);
        return true;
    }
}
