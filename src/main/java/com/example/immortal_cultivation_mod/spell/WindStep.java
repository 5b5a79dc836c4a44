/*
 * Gives a living caster a timed wind-step mark and a faster speed boost, and sends particles at
 * its feet when it is on the server.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** 风行步: a wind step that quickens the caster's feet for a while. */
public final class WindStep {
    public static final int DURATION_TICKS = 300;

    private WindStep() {}

    public static boolean activateNpc(LivingEntity caster) {
        // Dead casters, and casters that already carry the mark, get false, so recasting cannot
        // refresh the timer.
        if (!caster.m_6084_() || caster.m_21023_(ModEffects.WIND_STEP.get())) {
            return false;
        }
        caster.m_7292_(new MobEffectInstance(ModEffects.WIND_STEP.get(), DURATION_TICKS, 0, false, true, true));
        // Amplifier 1 is the second speed level. Its particles and icon are hidden, so only the
        // wind-step mark shows.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, DURATION_TICKS, 1, false, false, false));
        if (caster.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123796_, caster.m_20185_(), caster.m_20186_() + 0.1D, caster.m_20189_(),
                    12, 0.4D, 0.05D, 0.4D, 0.03D);
        }
        return true;
    }
}
