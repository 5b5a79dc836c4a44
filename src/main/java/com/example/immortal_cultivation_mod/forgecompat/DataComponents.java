/*
 * Typed keys, each naming the string tag under which a value is stored; the type parameter marks
 * the expected value type.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;

public final class DataComponents {
  /**
   * As a record, two keys with the same tag string are equal, whatever their declared type
   * parameter.
   */
  public record Key<T>(String tag) {}

  /**
   * CustomData.update reads and writes its entry through this kind of key.
   */
  public static final Key<CustomData> CUSTOM_DATA = new Key<>("CultivationCustomData");
  public static final Key<CustomData> BLOCK_ENTITY_DATA = new Key<>("BlockEntityTag");
  public static final Key<CustomData> ENTITY_DATA = new Key<>("EntityTag");
  public static final Key<Integer> MAX_DAMAGE = new Key<>("CultivationMaxDamage");
  public static final Key<Integer> MAX_STACK_SIZE = new Key<>("CultivationMaxStack");
  public static final Key<Integer> DAMAGE = new Key<>("Damage");
  public static final Key<Component> CUSTOM_NAME = new Key<>("CustomName");
  public static final Key<FoodProperties> FOOD = new Key<>("Food");
  public static final Key<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new Key<>("AttributeModifiers");
  public static final Key<BlockItemStateProperties> BLOCK_STATE = new Key<>("BlockStateTag");
  public static final Key<CustomModelData> CUSTOM_MODEL_DATA = new Key<>("CustomModelData");
  public static final Key<Unbreakable> UNBREAKABLE = new Key<>("Unbreakable");
  public static final Key<MapId> MAP_ID = new Key<>("map");
  public static final Key<ItemContainerContents> CONTAINER = new Key<>("CultivationContainer");
  /**
   * Declared with Object, so the key places no constraint on the stored value's type.
   */
  public static final Key<Object> BUNDLE_CONTENTS = new Key<>("Items");
}
