/*
 * Static per-Item integer table keyed by object identity rather than equals.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

public final class DefaultDurability {
  private static final Map<Item, Integer> VALUES = new IdentityHashMap<>();

  private DefaultDurability() {
  }

  public static void set(Item item, int value) {
    VALUES.put(item, value);
  }

  /**
   * Returns the fallback for any item never passed to set. For example, get(item, 250) gives 250
   * until set(item, …) is called.
   */
  public static int get(Item item, int fallback) {
    return VALUES.getOrDefault(item, fallback);
  }
}
