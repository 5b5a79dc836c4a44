/*
 * Client block extension that turns off the block's vanilla particles when it is hit or destroyed,
 * and spawns nothing in their place.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;

/**
 * Suppresses vanilla hit and destroy particles for a block.
 */
public final class NoTerrainParticles implements IClientBlockExtensions
{
    @Override
    public boolean addHitEffects(
        BlockState state,
        Level level,
        HitResult target,
        ParticleEngine manager
    )
    {
        // Returning true tells Forge the hit effect is already handled, so the vanilla particles
        // are skipped.
        return true;
    }

    @Override
    public boolean addDestroyEffects(
        BlockState state,
        Level level,
        BlockPos pos,
        ParticleEngine manager
    )
    {
        // Same for destruction: true is returned and no particles are added.
        return true;
    }
}
