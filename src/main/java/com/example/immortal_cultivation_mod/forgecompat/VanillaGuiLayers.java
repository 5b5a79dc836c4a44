package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.resources.ResourceLocation;

/** Names of the vanilla HUD overlays that the mod's layers are placed against. */
public final class VanillaGuiLayers {
    /**
     * Overlays placed relative to the food bar refer to this id.
     */
    public static final ResourceLocation FOOD_LEVEL = new ResourceLocation("minecraft", "food_level");

    private VanillaGuiLayers() {
    }
}
