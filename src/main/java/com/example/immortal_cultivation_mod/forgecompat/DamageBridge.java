/*
 * Tracks the damage each entity is taking on the current thread and translates Forge damage and
 * shield events into this mod's events. Callers bracket a hit with `begin` and `end`, which push
 * and pop a frame pairing the entity with its DamageContainer. While a frame is open, `current`,
 * `armor`, `shield` and the event helpers find the container by entity identity. A shield block
 * writes `blocked` into the open container, and `armor` records the incoming amount there and runs
 * its reduction callbacks.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BiFunction;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DamageBridge {
  public record Frame(LivingEntity entity, DamageContainer container) {}
  /**
   * Each thread keeps its own stack, and nested hits on the same thread stack up, the newest at
   * the head.
   */
  private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

  /**
   * Must be followed by exactly one `end` on the same thread once the hit is finished, or the
   * frame stays visible to later lookups.
   */
  public static DamageContainer begin(LivingEntity e, DamageSource source, float amount) {
    DamageContainer data = new DamageContainer(source, amount);
    FRAMES.get().push(new Frame(e, data));
    return data;
  }

  /**
   * ArrayDeque.pop throws NoSuchElementException when no frame is open. Removing the ThreadLocal
   * once the stack is empty lets the next `get` create a fresh deque.
   */
  public static void end() {
    Deque<Frame> frames = FRAMES.get();
    frames.pop();
    if (frames.isEmpty()) FRAMES.remove();
  }

  /**
   * Iterates from the head, so the most recently begun frame for the entity wins. Matching uses
   * ==, not equals.
   */
  static DamageContainer current(LivingEntity e) {
    for (Frame frame : FRAMES.get()) {
      if (frame.entity == e) return frame.container;
    }
    return null;
  }

  /**
   * Prefers the value carried by an OriginalDamageEvent, then the open container's original
   * amount, and falls back to the event's current amount.
   */
  public static float originalDamage(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
    if (event instanceof OriginalDamageEvent original) return original.getOriginalDamage();
    DamageContainer data = container(event);
    return data != null ? data.getOriginalDamage() : event.getAmount();
  }

  /**
   * Also requires the container's source to be the same object as the event's, so a frame opened
   * for another hit on the same entity yields null.
   */
  public static DamageContainer container(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
    if (event instanceof OriginalDamageEvent original) return original.getContainer();
    DamageContainer data = current(event.getEntity());
    return data != null && data.getSource() == event.getSource() ? data : null;
  }

  /**
   * Returns the EVENT_BUS.post result, which Forge sets to true when a listener cancels the event.
   */
  public static boolean incoming(LivingEntity entity, DamageContainer data) {
    LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(entity, data);
    return MinecraftForge.EVENT_BUS.post(incoming);
  }

  /**
   * Posts the wrapped event first and copies its cancellation back onto the Forge event. Only then
   * does it store the event's blocked amount in the open container, if any.
   */
  @SubscribeEvent
  public static void shield(ShieldBlockEvent event) {
    LivingShieldBlockEvent wrapped = new LivingShieldBlockEvent(event);
    MinecraftForge.EVENT_BUS.post(wrapped);
    if (wrapped.isCanceled()) event.setCanceled(true);
    DamageContainer data = current(event.getEntity());
    if (data != null) data.blocked = event.getBlockedDamage();
  }

  /**
   * Reduction starts as incoming minus original, and each callback receives the previous
   * callback's result. For example, incoming 10 and original 6 give 4; if the only callback
   * returns 5, the result is 10 - 5 = 5. The result never drops below 0. Without an open frame the
   * original value passes through.
   */
  public static float armor(LivingEntity entity, float original, float incoming) {
    DamageContainer data = current(entity);
    if (data == null) return original;
    data.damage = incoming;
    float reduction = incoming - original;
    for (BiFunction<DamageContainer, Float, Float> callback : data.armor) {
      reduction = callback.apply(data, reduction);
    }
    return Math.max(0.0F, incoming - reduction);
  }

  /**
   * Reports health actually lost, healthBefore minus current health clamped at 0, together with
   * the amount recorded by a shield block.
   */
  public static void applied(LivingEntity entity, DamageContainer data, float healthBefore) {
    MinecraftForge.EVENT_BUS.post(new LivingDamageEvent.Post(
        entity, data.getSource(), Math.max(0.0F, healthBefore - entity.m_21223_()), data.blocked));
  }
}
