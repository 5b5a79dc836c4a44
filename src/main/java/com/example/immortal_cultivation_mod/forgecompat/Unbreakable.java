package com.example.immortal_cultivation_mod.forgecompat;

/**
 * Marks a stack as never losing durability; the flag says whether the tooltip line shows.
 */
public record Unbreakable(boolean showInTooltip) {}
