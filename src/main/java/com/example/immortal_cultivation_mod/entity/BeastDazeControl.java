/*
 * Reports whether a beast has the daze effect, which the silkworm checks to suppress its spit and
 * cocoon moves.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.world.entity.LivingEntity;

public final class BeastDazeControl {
    private BeastDazeControl() {
    }

    public static boolean blocksMoves(LivingEntity beast) {
        return beast.m_21023_(ModEffects.DAZE.get());
    }
}
