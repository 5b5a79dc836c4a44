package com.example.immortal_cultivation_mod.hair;

/**
 * The hair styles. The order is the hair items' order and each style's index in saved hair data,
 * and the id keys its model in hair/models.json.
 */
public enum HairStyle {
    SHORT("hair_short"),
    PONYTAIL("hair_ponytail"),
    LONG("hair_long"),
    BUN("hair_bun"),
    TOPKNOT("hair_topknot"),
    TWIN_TAILS("hair_twin_tails");

    private final String id;

    HairStyle(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translation() {
        return "item.immortal_cultivation_mod." + id;
    }
}
