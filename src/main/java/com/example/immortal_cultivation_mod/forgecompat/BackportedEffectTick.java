/*
 * Single-method hook, taking an entity and amplifier and returning a boolean, for effect classes
 * to implement.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.LivingEntity;

public interface BackportedEffectTick {
    boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier);
}
