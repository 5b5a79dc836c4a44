/*
 * Wraps a CompoundTag that is stored and handed out through m_6426_. Its static `update` is a
 * read-modify-write on an ItemStack entry through StackData.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class CustomData {
  public static final CustomData EMPTY = new CustomData(new CompoundTag());
  private final CompoundTag tag;

  private CustomData(CompoundTag tag) {
    this.tag = tag.m_6426_();
  }

  public static CustomData of(CompoundTag tag) {
    return new CustomData(tag);
  }

  public CompoundTag copyTag() {
    return tag.m_6426_();
  }

  public boolean isEmpty() {
    return tag.m_128456_();
  }

  public boolean contains(String key) {
    return tag.m_128441_(key);
  }

  /**
   * Starts from the stack's current value, or from EMPTY when there is none, and lets the consumer
   * edit a tag from copyTag. An empty result removes the key rather than storing an empty entry.
   * For example, if the consumer removes the only key, the entry is dropped.
   */
  public static void update(
      DataComponents.Key<CustomData> key, ItemStack stack, Consumer<CompoundTag> update) {
    CompoundTag copy = StackData.getOrDefault(stack, key, EMPTY).copyTag();
    update.accept(copy);
    if (copy.m_128456_()) {
      StackData.remove(stack, key);
    } else {
      StackData.set(stack, key, of(copy));
    }
  }

  /**
   * Hands a tag from copyTag to the entity's m_142466_, then calls m_6596_ on it.
   */
  public void loadInto(BlockEntity entity, RegistryAccess access) {
    entity.m_142466_(copyTag());
    entity.m_6596_();
  }
}
