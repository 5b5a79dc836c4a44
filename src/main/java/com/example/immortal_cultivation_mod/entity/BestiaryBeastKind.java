package com.example.immortal_cultivation_mod.entity;

/** The five beasts that share CultivationBestiaryBeastEntity; the id names their model assets. */
public enum BestiaryBeastKind {
    /**
     * Renaming an id means renaming the model assets it names.
     */
    SPIRIT_DEVOURING_RAT("green_patterned_spirit_devouring_rat"),
    IRON_SCALE_SCORPION("red_backed_iron_scale_scorpion"),
    WIND_FEATHER_CLIFF_DEER("wind_feather_cliff_deer"),
    STONE_DEVOURING_TORTOISE("ink_armored_stone_devouring_tortoise"),
    EMBER_FEATHER_FIRE_OWL("ember_feather_fire_owl");

    private final String id;

    BestiaryBeastKind(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
