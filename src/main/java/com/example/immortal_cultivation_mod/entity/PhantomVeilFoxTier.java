/*
 * Holds a fixed row of phantom veil fox stats for each of three cultivation realms: a realm label,
 * attribute values, counts of masks and clones, an experience reward, a render scale and a damage
 * multiplier. Callers read each value through a plain accessor, except the damage multiplier,
 * which is reached only through scaleTechniqueDamage.
 */
package com.example.immortal_cultivation_mod.entity;

/** Stats of the phantom veil fox per realm; the yuanying tier is the full-strength fox. */
public enum PhantomVeilFoxTier {
    /**
     * Arguments follow the constructor's parameter order, so the two floats at the end are
     * renderScale, then damageScale; ZHUJI deals 70% of the yuanying technique damage.
     */
    ZHUJI("筑基后期", 120.0D, 8.0D, 6.0D, 2.0D, 0.30D, 0.4D, 3, 1, 3, 120, 0.70F, 0.30F),
    JINDAN("金丹后期", 300.0D, 12.0D, 10.0D, 5.0D, 0.32D, 0.6D, 5, 2, 5, 300, 0.85F, 0.55F),
    /**
     * Both scales are 1.0 here, so yuanying technique damage passes through scaleTechniqueDamage
     * unchanged.
     */
    YUANYING("元婴前期", 600.0D, 18.0D, 14.0D, 8.0D, 0.34D, 0.8D, 7, 3, 7, 800, 1.0F, 1.0F);

    private final String cultivationRealm;
    private final double maxHealth;
    private final double attackDamage;
    private final double armor;
    private final double armorToughness;
    private final double movementSpeed;
    private final double knockbackResistance;
    private final int maxMasks;
    private final int exchangeClones;
    private final int sevenAspectsClones;
    private final int experienceReward;
    private final float renderScale;
    /**
     * Has no accessor of its own; scaleTechniqueDamage is its only reader.
     */
    private final float damageScale;

    /**
     * Many neighbouring parameters share a type, so swapping two doubles or two ints in a constant
     * still compiles and silently moves a stat.
     */
    PhantomVeilFoxTier(String cultivationRealm, double maxHealth, double attackDamage, double armor,
            double armorToughness, double movementSpeed, double knockbackResistance, int maxMasks,
            int exchangeClones, int sevenAspectsClones, int experienceReward, float renderScale, float damageScale) {
        this.cultivationRealm = cultivationRealm;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.armor = armor;
        this.armorToughness = armorToughness;
        this.movementSpeed = movementSpeed;
        this.knockbackResistance = knockbackResistance;
        this.maxMasks = maxMasks;
        this.exchangeClones = exchangeClones;
        this.sevenAspectsClones = sevenAspectsClones;
        this.experienceReward = experienceReward;
        this.renderScale = renderScale;
        this.damageScale = damageScale;
    }

    public String cultivationRealm() { return cultivationRealm; }
    public double maxHealth() { return maxHealth; }
    public double attackDamage() { return attackDamage; }
    public double armor() { return armor; }
    public double armorToughness() { return armorToughness; }
    public double movementSpeed() { return movementSpeed; }
    public double knockbackResistance() { return knockbackResistance; }
    public int maxMasks() { return maxMasks; }
    public int exchangeClones() { return exchangeClones; }
    public int sevenAspectsClones() { return sevenAspectsClones; }
    public int experienceReward() { return experienceReward; }
    public float renderScale() { return renderScale; }

    /** Technique damage is written for the yuanying fox and scaled down for lower tiers. */
    public float scaleTechniqueDamage(float yuanyingDamage) {
        // Multiplies the yuanying figure by this tier's factor; for example, 20.0 becomes 14.0 for
        // ZHUJI (0.70) and 11.0 for JINDAN (0.55).
        return yuanyingDamage * damageScale;
    }
}
