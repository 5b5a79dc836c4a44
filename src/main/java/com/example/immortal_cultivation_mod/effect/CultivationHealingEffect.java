/*
 * A beneficial effect that heals once per 20-tick boundary of its duration. The base amount
 * depends on `Kind`, and each amplifier level adds 15%. On a `ServerLevel`, it also spawns 16
 * particles of the kind's colour around the entity's middle. Healing itself runs without a side
 * check.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class CultivationHealingEffect extends MobEffect implements BackportedEffectTick {
    public enum Kind {
        WOOD_BREATH,
        BLOOD_RETURN
    }

    private final Kind kind;

    public CultivationHealingEffect(Kind kind, int color) {
        super(MobEffectCategory.BENEFICIAL, color);
        this.kind = kind;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % 20 == 0;
    }

    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        float baseAmount = switch (kind) {
            // `WOOD_BREATH` heals half as much (8.75 instead of 17.5) while the entity's
            // `m_6060_()` check holds. `BLOOD_RETURN` is always 20.
            case WOOD_BREATH -> entity.m_6060_() ? 8.75F : 17.5F;
            case BLOOD_RETURN -> 20.0F;
        };
        // A negative amplifier counts as 0. For example, `WOOD_BREATH` at amplifier 2 heals 17.5 ×
        // 1.3 = 22.75.
        float amount = baseAmount * (1.0F + Math.max(0, amplifier) * 0.15F);
        entity.m_5634_(amount);

        if (entity.m_9236_() instanceof ServerLevel level) {
            ParticleOptions particle = kind == Kind.WOOD_BREATH
                    ? ModParticles.METHOD_QI_WOOD.get() : ModParticles.METHOD_QI_BLOOD.get();
            level.m_8767_(particle, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.55,
                    entity.m_20189_(), 16, entity.m_20205_() * 0.45, entity.m_20206_() * 0.35,
                    entity.m_20205_() * 0.45, 0.035D);
        }
        return true;
    }
}
