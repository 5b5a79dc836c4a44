/*
 * Vanilla explosion calculator subclass that forwards block resistance and block-explode decisions
 * to a wrapped vanilla calculator. It adds its own entity damage formula, damages every entity,
 * and applies a knockback multiplier of 1. The no-argument constructor wraps a fresh vanilla
 * calculator.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.example.immortal_cultivation_mod.forgecompat.mixin.ExplosionAccess;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator extends net.minecraft.world.level.ExplosionDamageCalculator {
  private final net.minecraft.world.level.ExplosionDamageCalculator delegate;

  public ExplosionDamageCalculator() {
    this(new net.minecraft.world.level.ExplosionDamageCalculator());
  }

  public ExplosionDamageCalculator(net.minecraft.world.level.ExplosionDamageCalculator delegate) {
    this.delegate = delegate;
  }

  @Override
  public Optional<Float> m_6617_(
      Explosion explosion, BlockGetter level,
      BlockPos pos, BlockState state,
      FluidState fluid) {
    return delegate.m_6617_(explosion, level, pos, state, fluid);
  }

  @Override
  public boolean m_6714_(Explosion explosion,
      BlockGetter level, BlockPos pos,
      BlockState state, float power) {
    return delegate.m_6714_(explosion, level, pos, state, power);
  }

  public float getEntityDamageAmount(Explosion explosion,
      Entity entity) {
    // Radius comes from the Explosion through the ExplosionAccess mixin interface, so the
    // explosion must implement it or this cast throws ClassCastException.
    double diameter = ((ExplosionAccess)
        explosion).cultivation$getRadius() * 2.0F;
    // A zero or negative radius returns 0 instead of dividing by zero below.
    if (diameter <= 0.0D) return 0.0F;
    // Impact is 1 minus the square root of m_20238_ over the diameter, times the
    // Explosion.m_46064_ factor.
    double impact = (1.0D
        - (Math.sqrt(entity.m_20238_(explosion.getPosition()))
        / diameter))
        * Explosion.m_46064_(explosion.getPosition(), entity);
    // Truncates to int before widening back to float. Example: radius 4 gives diameter 8; with a
    // root of 4 and a factor of 1, impact is 0.5, and (0.25 + 0.5) / 2 × 7 × 8 + 1 = 22.
    return (int) ((impact * impact + impact) / 2.0D * 7.0D * diameter + 1.0D);
  }

  public boolean shouldDamageEntity(Explosion explosion,
      Entity entity) {
    return true;
  }

  public float getKnockbackMultiplier(Entity entity) {
    return 1.0F;
  }
}
