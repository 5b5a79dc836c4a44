/*
 * A harmful effect that deals a fixed 30 damage, multiplied by `amplifier + 1`, each time the
 * duration is a multiple of 20. It runs on the server side only and adds two particle bursts on a
 * `ServerLevel`.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class EmberBurnEffect extends MobEffect implements BackportedEffectTick {
    private static final float DAMAGE_PER_SECOND = 30.0F;

    public EmberBurnEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF6A20);
    }

    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        if (!entity.m_9236_().f_46443_) {
            // For example, amplifier 2 deals 30 × 3 = 90 per firing.
            entity.m_6469_(entity.m_269291_().m_269387_(), DAMAGE_PER_SECOND * (amplifier + 1));
            if (entity.m_9236_() instanceof ServerLevel level) {
                // The wider burst of 9 particles sits at 55% of the entity's height.
                level.m_8767_(ParticleTypes.f_123744_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.55,
                        entity.m_20189_(), 9, entity.m_20205_() * 0.35, entity.m_20206_() * 0.25,
                        entity.m_20205_() * 0.35, 0.035D);
                // A smaller burst of 3 particles sits higher, at 65%, with tighter spread and a
                // lower speed.
                level.m_8767_(ParticleTypes.f_123762_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.65,
                        entity.m_20189_(), 3, entity.m_20205_() * 0.25, entity.m_20206_() * 0.18,
                        entity.m_20205_() * 0.25, 0.015D);
            }
        }
        return true;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % 20 == 0;
    }
}
