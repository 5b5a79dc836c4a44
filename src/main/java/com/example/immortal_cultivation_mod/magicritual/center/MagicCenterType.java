package com.example.immortal_cultivation_mod.magicritual.center;

import net.minecraft.resources.ResourceLocation;

/** One center type: its id, language keys, the glyph pattern it draws and what it does each tick. */
public record MagicCenterType(ResourceLocation id, String translationKey, String descriptionKey,
                              String visualPattern, MagicCenterBehavior behavior) {
}
