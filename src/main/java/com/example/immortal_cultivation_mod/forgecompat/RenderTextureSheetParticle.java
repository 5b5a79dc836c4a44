package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;

/**
 * Base of the mod's sprite particles that draw themselves: a texture-sheet particle that starts at
 * rest at the given position.
 */
public abstract class RenderTextureSheetParticle extends TextureSheetParticle {
    protected RenderTextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
