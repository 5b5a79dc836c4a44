package com.example.immortal_cultivation_mod.entity;

/** The five beasts that share CultivationBestiaryBeastEntity. */
public enum BestiaryBeastKind {
    SPIRIT_DEVOURING_RAT,
    IRON_SCALE_SCORPION,
    WIND_FEATHER_CLIFF_DEER,
    STONE_DEVOURING_TORTOISE,
    EMBER_FEATHER_FIRE_OWL
}
