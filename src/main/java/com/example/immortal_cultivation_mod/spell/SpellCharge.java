package com.example.immortal_cultivation_mod.spell;

/**
 * Charge scale of a prepared spell: 1.0 for a plain cast, rising to 2.0 when fully charged
 * (see CombatStateManager.finishSpellPreparation).
 */
public final class SpellCharge {
    public static final float MIN = 1.0F;
    public static final float MAX = 2.0F;

    private SpellCharge() {}

    /** The scale within 1 to 2; a missing (0), negative or non-finite value reads as 1. */
    public static float clamp(float chargeScale) {
        // NaN would pass through Math.max and Math.min unchanged, so NaN and infinities read as a
        // plain cast.
        if (!Float.isFinite(chargeScale)) {
            return MIN;
        }
        return Math.max(MIN, Math.min(MAX, chargeScale));
    }

    public static boolean isFull(float chargeScale) {
        // The 0.001 tolerance lets a charge that comes out slightly under 2, such as 1.9995, still
        // count as full.
        return clamp(chargeScale) >= MAX - 0.001F;
    }

    /** Base damage scaled by the clamped charge. */
    public static float damage(float baseDamage, float chargeScale) {
        return baseDamage * clamp(chargeScale);
    }
}
