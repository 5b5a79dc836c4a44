/*
 * Exposes, through a Mixin accessor, the damage source an Explosion hurts entities with, so mod
 * code can read it from any explosion instance.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Explosion.class)
public interface ExternalExplosionAccessor {
    /** The damage source the explosion hurts entities with. */
    @Accessor("damageSource")
    DamageSource externalPower$damageSource();
}
