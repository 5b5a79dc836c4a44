/*
 * Lists the hair styles as enum constants, each holding a model id that ends in _hair.
 * translation() turns that id into an item translation key.
 */
package com.example.immortal_cultivation_mod.hair;

/**
 * The hair styles. The order is the hair items' order and each style's index in saved hair data,
 * and the id keys its model in hair/models.json.
 */
public enum HairStyle {
    /**
     * New styles belong after the last constant; inserting or reordering shifts every later
     * ordinal and so changes which style a saved index names.
     */
    MALE_SHORT_LAYERED("male_short_layered_hair"),
    MALE_LONG_CULTIVATION("male_long_cultivation_hair"),
    MALE_HIGH_PONYTAIL("male_high_ponytail_hair"),
    MALE_MESSY_MEDIUM("male_messy_medium_hair"),
    MALE_SLICKED_BACK("male_slicked_back_hair"),
    MALE_HALF_UP_LONG("male_half_up_long_hair"),
    MALE_WARRIOR_PONYTAIL("male_warrior_ponytail_hair"),
    MALE_LOOSE_SHOULDER_LENGTH("male_loose_shoulder_length_hair"),
    MALE_TOPKNOT("male_topknot_hair"),
    MALE_LONG_SECT_DISCIPLE("male_long_sect_disciple_hair"),
    FEMALE_LONG_STRAIGHT("female_long_straight_hair"),
    FEMALE_HIGH_PONYTAIL("female_high_ponytail_hair"),
    FEMALE_TWIN_PONYTAIL("female_twin_ponytail_hair"),
    FEMALE_HALF_UP_CULTIVATION("female_half_up_cultivation_hair"),
    FEMALE_LONG_SIDE_BANGS("female_long_side_bangs_hair"),
    FEMALE_BRAIDED_LONG("female_braided_long_hair"),
    FEMALE_DOUBLE_BUN("female_double_bun_hair"),
    FEMALE_LOW_PONYTAIL("female_low_ponytail_hair"),
    FEMALE_FLOWING_SHOULDER_LENGTH("female_flowing_shoulder_length_hair"),
    FEMALE_IMMORTAL_CULTIVATOR("female_immortal_cultivator_hair");

    /**
     * Must match a key in the hair model file exactly, because no lookup here checks it.
     */
    private final String id;

    HairStyle(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * For example, MALE_TOPKNOT gives "item.immortal_cultivation_mod.male_topknot_hair".
     */
    public String translation() {
        return "item.immortal_cultivation_mod." + id;
    }
}
