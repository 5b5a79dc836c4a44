/*
 * Maps each flame kind to the particle type its vessel flame is drawn with, so callers that spawn
 * vessel-flame particles ask here instead of choosing the type themselves.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

/** The vessel flame particle of each flame kind; a mortal flame uses the plain flame particle. */
public final class FlameParticles {
    private FlameParticles() {
    }

    /**
     * The switch lists every kind and has no default, so adding a flame kind without its case
     * stops this expression from compiling; the mod's own types are read through get() on each
     * call, while MORTAL takes the game's constant.
     */
    public static SimpleParticleType type(FlameKind kind) {
        return switch (kind) {
            case MORTAL -> ParticleTypes.f_123744_;
            case CRIMSON -> ModParticles.VESSEL_FLAME_CRIMSON.get();
            case EARTH -> ModParticles.VESSEL_FLAME_EARTH.get();
            case WOOD -> ModParticles.VESSEL_FLAME_WOOD.get();
            case SOLAR -> ModParticles.VESSEL_FLAME_SOLAR.get();
            case NETHER -> ModParticles.VESSEL_FLAME_NETHER.get();
            case THUNDER -> ModParticles.VESSEL_FLAME_THUNDER.get();
            case DRAGON -> ModParticles.VESSEL_FLAME_DRAGON.get();
            case HEAVENLY -> ModParticles.VESSEL_FLAME_HEAVENLY.get();
        };
    }
}
