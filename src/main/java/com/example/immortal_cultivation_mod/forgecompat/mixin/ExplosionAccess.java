/*
 * Accessor interface for Explosion's radius and blockInteraction fields. Casting an Explosion to
 * it lets other code read both values.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Explosion.class)
public interface ExplosionAccess {
    @Accessor("radius")
    float cultivation$getRadius();

    @Accessor("blockInteraction")
    Explosion.BlockInteraction cultivation$getBlockInteraction();
}
