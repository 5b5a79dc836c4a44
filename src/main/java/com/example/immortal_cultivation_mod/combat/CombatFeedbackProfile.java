/*
 * Turns damage and fall measurements into feedback intensities from 0 to 1, where 0 means no
 * feedback, and sets the heavy and massive cut-offs that callers compare against.
 */
package com.example.immortal_cultivation_mod.combat;

import net.minecraft.util.Mth;

/**
 * Shared severity calculations and thresholds for combat feedback.
 */
public final class CombatFeedbackProfile {
    public static final float HEAVY = 0.45F;
    public static final float MASSIVE = 0.80F;

    private CombatFeedbackProfile() {
    }

    /**
     * Takes the larger of a logarithmic absolute score and a share of maximum health (floored at
     * 20). For example, 8 damage against 20 health scores about 0.252 against 0.32, giving 0.32;
     * 800 damage reaches 1.0.
     */
    public static float hitIntensity(float damage, float maximumHealth) {
        if (!Float.isFinite(damage) || damage <= 0.0F) return 0.0F;
        float health = Float.isFinite(maximumHealth) ? Math.max(20.0F, maximumHealth) : 20.0F;
        double absolute = Math.log1p(damage / 8.0D) / Math.log(101.0D);
        double relative = Math.min(0.60D, damage / health * 0.80D);
        return Mth.m_14036_((float) Math.max(0.12D + absolute * 0.88D, relative), 0.12F, 1.0F);
    }

    /**
     * Computes landing severity from observed vertical motion.  Short air time,
     * small drops and slow descents produce no feedback.
     */
    public static float landingIntensity(double descent, double downwardSpeed, int airTicks) {
        if (!Double.isFinite(descent) || !Double.isFinite(downwardSpeed) || airTicks < 4) return 0.0F;
        if (descent < 2.5D || downwardSpeed < 0.25D) return 0.0F;
        // Grows by 0.055 per block beyond 2.5; for example, a 10-block drop gives 0.5925, and the
        // value caps at 1.0 from about 17.4 blocks.
        return Mth.m_14036_((float) (0.18D + (descent - 2.5D) * 0.055D), 0.18F, 1.0F);
    }

    public static boolean heavy(float intensity) {
        return intensity >= HEAVY;
    }

    public static boolean massive(float intensity) {
        return intensity >= MASSIVE;
    }
}
