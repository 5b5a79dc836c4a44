package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.spell.Weiya;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** 威压 carried by a cultivator: the amplifier is its stage, and once a second it presses on those below it. */
public class WeiyaEffect extends MobEffect {
    public WeiyaEffect() {
        super(MobEffectCategory.HARMFUL, 0x4B3F72);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Runs on durations divisible by 20, which is once every 20 ticks. The amplifier goes on
        // unchanged as the stage.
        return duration % 20 == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        Weiya.applyPressureFrom(entity, amplifier);
    }
}
