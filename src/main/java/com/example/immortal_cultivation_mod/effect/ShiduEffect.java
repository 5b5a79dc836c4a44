/*
 * A harmful effect that deals 4 × (amplifier + 1) damage whenever the remaining duration is a
 * multiple of 20 ticks. On a server level it also shows corpse-poison particles.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ShiduEffect extends MobEffect implements BackportedEffectTick {
    public ShiduEffect() {
        super(MobEffectCategory.HARMFUL, 0x2F7F29);
    }

    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        // Amplifier 0 deals 4 damage and amplifier 1 deals 8.
        entity.m_6469_(entity.m_269291_().m_269425_(), 4.0F * (amplifier + 1));
        if (entity.m_9236_() instanceof ServerLevel level) {
            UndeadEffectParticles.corpsePoison(level, entity);
        }
        return true;
    }

    /**
     * Fires at remaining durations such as 60, 40 and 20, which is once per second.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % 20 == 0;
    }
}
