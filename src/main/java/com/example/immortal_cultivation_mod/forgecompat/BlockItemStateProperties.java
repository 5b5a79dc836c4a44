/*
 * Holds block-state property values as strings keyed by the string each Property gives from
 * m_61708_(). Values are parsed back into typed values on read and written onto a BlockState by
 * apply. `with` builds a new record rather than editing this one.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
  public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

  /**
   * Returns null both when no entry exists for the property and when m_6215_ yields an empty
   * Optional for the stored string.
   */
  public <T extends Comparable<T>> T get(Property<T> property) {
    String value = properties.get(property.m_61708_());
    return value == null ? null : property.m_6215_(value).orElse(null);
  }

  /**
   * Copies into a HashMap first because the map may be the one from Map.of in EMPTY, which would
   * throw on put; the original record is left unchanged.
   */
  public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
    Map<String, String> copy = new HashMap<>(properties);
    copy.put(property.m_61708_(), property.m_6940_(value));
    return new BlockItemStateProperties(copy);
  }

  /**
   * Walks the state's own property list, so stored entries for properties the block lacks are
   * ignored, and properties with no stored or parseable value keep their current value.
   */
  public BlockState apply(BlockState state) {
    for (Property<?> property : state.m_61147_()) {
      state = applyProperty(state, property);
    }
    return state;
  }

  /**
   * Binds the wildcard Property<?> to a concrete T so the parsed value and the property share a
   * type for m_61124_.
   */
  private <T extends Comparable<T>> BlockState applyProperty(
      BlockState state, Property<T> property) {
    T value = get(property);
    return value == null ? state : state.m_61124_(property, value);
  }
}
