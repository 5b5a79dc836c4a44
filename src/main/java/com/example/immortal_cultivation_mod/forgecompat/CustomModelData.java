package com.example.immortal_cultivation_mod.forgecompat;

/**
 * Record holding one int, the value type of DataComponents.CUSTOM_MODEL_DATA.
 */
public record CustomModelData(int value) {}
