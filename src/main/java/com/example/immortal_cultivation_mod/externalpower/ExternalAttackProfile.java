/*
 * Carries the evidence of one external hit and the estimate drawn from it. The analyzer reads an
 * Observation (its Key, Traits and measured numbers) and returns an Estimate, and from joins both
 * into one flat profile that also records whether a manual override applied. The analyzer keys its
 * per-kind history by Key, so the six fields of a Key decide which hits are averaged together.
 */
package com.example.immortal_cultivation_mod.externalpower;

import net.minecraft.resources.ResourceLocation;

/** Everything known about one external hit, with the estimate drawn from it. */
public record ExternalAttackProfile(
        String modId,
        ResourceLocation damageType,
        double rawDamage,
        double finalVanillaDamage,
        boolean explosion,
        boolean projectile,
        boolean melee,
        boolean magic,
        boolean fire,
        boolean lightning,
        boolean environmental,
        boolean bypassArmor,
        boolean bypassEffects,
        boolean bypassEnchantments,
        boolean bypassInvulnerability,
        boolean specialKill,
        ResourceLocation attackerEntity,
        ResourceLocation directEntity,
        ResourceLocation weaponItem,
        double attackerMaxHealth,
        double attackerAttackDamage,
        double explosionRadius,
        double explosionDistance,
        double observedBlockRadius,
        int burstHits,
        double burstDamage,
        double hitsPerSecond,
        double damageScore,
        double penetrationScore,
        int estimatedPowerTier,
        int penetrationTier,
        double confidence,
        boolean manualOverride) {

    /** Identifies an attack kind: the mod, damage type and the entities and item involved. */
    public record Key(String modId, ResourceLocation damageType, ResourceLocation attacker, ResourceLocation direct,
            ResourceLocation weapon, ResourceLocation projectile) {}

    /**
     * The flags describing the hit. The analyzer scores bypassArmor, bypassEffects and
     * bypassEnchantments at 0.5 penetration each, bypassInvulnerability at 1.5, magic at 0.25 and
     * specialKill at 3.0, and specialKill also forces the power tier to 9. The analyzer does not
     * read the other flags.
     */
    public record Traits(boolean explosion, boolean projectile, boolean melee, boolean magic, boolean fire,
            boolean lightning, boolean environmental, boolean bypassArmor, boolean bypassEffects,
            boolean bypassEnchantments, boolean bypassInvulnerability, boolean specialKill) {}

    /** One hit's evidence; -1 marks an explosion value that is unknown. */
    public record Observation(Key key, Traits traits, double rawDamage, double finalVanillaDamage,
            double attackerMaxHealth, double attackerAttackDamage, double explosionRadius, double explosionDistance,
            double observedBlockRadius, int burstHits, double burstDamage, double hitsPerSecond) {}

    /**
     * damageScore is the hit's own score on the doubling scale (4 damage is 0, 8 is 1). powerTier
     * is that score, averaged with the kind's history from the third hit on, then rounded and kept
     * within 0..9. penetrationTier adds the penetration score rounded up, with a cap of 12.
     * confidence is at most 1.0.
     */
    public record Estimate(double damageScore, double penetrationScore, int powerTier, int penetrationTier,
            double confidence) {}

    /**
     * Copies the values field by field in the record's declared order. The key supplies the mod,
     * damage type, attacker, direct entity and weapon, and the traits supply all twelve flags.
     */
    public static ExternalAttackProfile from(Observation observation, Estimate estimate, boolean manualOverride) {
        Key key = observation.key();
        Traits traits = observation.traits();
        return new ExternalAttackProfile(key.modId(), key.damageType(), observation.rawDamage(),
                observation.finalVanillaDamage(), traits.explosion(), traits.projectile(), traits.melee(),
                traits.magic(), traits.fire(), traits.lightning(), traits.environmental(), traits.bypassArmor(),
                traits.bypassEffects(), traits.bypassEnchantments(), traits.bypassInvulnerability(),
                traits.specialKill(), key.attacker(), key.direct(), key.weapon(), observation.attackerMaxHealth(),
                observation.attackerAttackDamage(), observation.explosionRadius(), observation.explosionDistance(),
                observation.observedBlockRadius(), observation.burstHits(), observation.burstDamage(),
                observation.hitsPerSecond(), estimate.damageScore(), estimate.penetrationScore(), estimate.powerTier(),
                estimate.penetrationTier(), estimate.confidence(), manualOverride);
    }
}
