/*
 * Lets a projectile declare how much target defense it ignores and how its damage scales against
 * shields. Static helpers read these values from a damage source, with fallbacks for other
 * sources.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.companion.XuanjinCombat;

import net.minecraft.world.damagesource.DamageSource;

public interface DefensePiercingProjectile {
    float defenseBypass();

    default float shieldDamageMultiplier() {
        return 1.0F;
    }

    static DefensePiercingProjectile from(DamageSource source) {
        // Returns null for a null source or one whose entity is not a piercing projectile.
        return source != null && source.m_7640_() instanceof DefensePiercingProjectile projectile
                ? projectile
                : null;
    }

    static float defenseBypass(DamageSource source) {
        var projectile = from(source);
        // Other sources fall back to XuanjinCombat. A projectile's own value is clamped to 0..1,
        // so 1.4 gives 1.
        return projectile == null
                ? XuanjinCombat.penetration(source)
                : Math.max(0F, Math.min(1F, projectile.defenseBypass()));
    }

    static float shieldMultiplier(DamageSource source) {
        var projectile = from(source);
        // The default is 1 for non-piercing sources, and a negative multiplier becomes 0.
        return projectile == null ? 1F : Math.max(0F, projectile.shieldDamageMultiplier());
    }
}
