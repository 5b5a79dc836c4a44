/*
 * Mutable record of one hit. Source and original damage are fixed at construction. The current
 * damage, blocked amount and armor reduction callbacks are package-private, written and read
 * directly by DamageBridge.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.world.damagesource.DamageSource;

public final class DamageContainer {
  public enum Reduction { ARMOR }

  private final DamageSource source;
  private final float originalDamage;
  float damage;
  float blocked;
  /**
   * DamageBridge.armor runs these in list order, passing this container and the running reduction
   * and taking each return as the new reduction.
   */
  final List<BiFunction<DamageContainer, Float, Float>> armor = new ArrayList<>();

  public DamageContainer(DamageSource source, float damage) {
    this.source = source;
    this.damage = damage;
    this.originalDamage = damage;
  }

  public float getOriginalDamage() { return originalDamage; }
  public void setAmount(float amount) { damage = amount; }
  public DamageSource getSource() { return source; }
  public float getNewDamage() { return damage; }
  public float getBlockedDamage() { return blocked; }
}
