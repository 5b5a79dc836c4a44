/*
 * A harmful effect that, on the server side only, deals `damagePerSecond * (amplifier + 1)` each
 * time it fires and shows corpse-burn particles. Firing is limited to durations that are multiples
 * of 20. For example, 5 damage per second at amplifier 1 deals 10 per firing.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class CorpseBurnEffect extends MobEffect implements BackportedEffectTick {
    private final float damagePerSecond;

    public CorpseBurnEffect(int color, float damagePerSecond) {
        super(MobEffectCategory.HARMFUL, color);
        this.damagePerSecond = damagePerSecond;
    }

    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        if (!entity.m_9236_().f_46443_) {
            entity.m_6469_(entity.m_269291_().m_269425_(), damagePerSecond * (amplifier + 1));
            if (entity.m_9236_() instanceof ServerLevel level) {
                // The heavier particle variant is chosen when `damagePerSecond` is at least 100.
                UndeadEffectParticles.corpseBurn(level, entity, damagePerSecond >= 100.0F);
            }
        }
        return true;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % 20 == 0;
    }
}
