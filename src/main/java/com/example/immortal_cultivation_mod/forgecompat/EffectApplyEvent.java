/*
 * Cancelable living event carrying the effect instance about to be applied and the entity that
 * caused it.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public final class EffectApplyEvent extends LivingEvent {
  private final MobEffectInstance effect;
  /**
   * Null whenever the poster passes no source entity; callers must check before use.
   */
  @Nullable
  private final Entity source;

  public EffectApplyEvent(LivingEntity entity, MobEffectInstance effect, @Nullable Entity source) {
    super(entity);
    this.effect = effect;
    this.source = source;
  }

  public MobEffectInstance getEffectInstance() { return effect; }
  @Nullable
  public Entity getEffectSource() { return source; }
}
