/*
 * Lists each higher weapon's fixed stats as enum constants and maps a string id back to its
 * constant, the lookup HigherWeaponRecipes uses to find recipes.
 */
package com.example.immortal_cultivation_mod.item;

/**
 * The higher weapons: base damage, attack speed and reach as shown in the tooltip, the realm index
 * needed for their skills (2 筑基, 3 金丹) and their durability.
 */
public enum HigherWeaponSpec {
    /**
     * Arguments in order are id, damage, speed, reach, realm index and durability; BLACK_IRON_JIAN
     * is 8 damage, 1.6 speed, 3.5 reach, realm 2 and 1800 durability.
     */
    BLACK_IRON_JIAN("black_iron_jian", 8.0F, 1.6F, 3.5, 2, 1800),
    BLACK_IRON_GREATSWORD("black_iron_greatsword", 11.0F, 0.9F, 4.0, 2, 2200),
    MOON_CRESCENT_HALBERD("moon_crescent_halberd", 10.0F, 1.0F, 5.0, 2, 2000),
    SPIRIT_SILK_WHIP("spirit_silk_whip", 7.0F, 1.4F, 6.0, 2, 1600),
    SOUL_HOOK("soul_hook", 9.0F, 1.3F, 4.0, 3, 2400),
    WIND_FEATHER_FAN("wind_feather_fan", 7.0F, 1.8F, 3.5, 3, 2400),
    THUNDERWOOD_SWORD("thunderwood_sword", 9.0F, 1.6F, 3.5, 3, 2400),
    FLAME_PATTERN_DAO("flame_pattern_dao", 10.0F, 1.3F, 3.5, 3, 2400),
    EARTHBREAKER_HAMMER("earthbreaker_hammer", 13.0F, 0.8F, 3.5, 3, 2800),
    SEVEN_STAR_SWORD("seven_star_sword", 12.0F, 1.6F, 4.0, 3, 3200);

    public final String id;
    public final float damage;
    public final float speed;
    public final double reach;
    public final int realm;
    public final int durability;

    HigherWeaponSpec(String id, float damage, float speed, double reach, int realm, int durability) {
        this.id = id;
        this.damage = damage;
        this.speed = speed;
        this.reach = reach;
        this.realm = realm;
        this.durability = durability;
    }

    /**
     * A linear scan over all ten constants compares ids exactly; an unknown id, a different letter
     * case or null gives null rather than an exception.
     */
    public static HigherWeaponSpec byId(String id) {
        for (HigherWeaponSpec spec : values()) {
            if (spec.id.equals(id)) return spec;
        }
        return null;
    }
}
