/*
 * Stores item data components in the stack's tag, each under its key's tag name, reading and
 * writing them through one key-by-key switch so each component keeps its own tag layout. Food
 * always comes from the item and the custom name from the stack's own name; attribute modifiers
 * fall back to the item's per-slot defaults when the tag holds none. Removing the last entry drops
 * the tag altogether.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

/**
 * Data components kept in the stack's tag, each under its key's tag name, so they are copied,
 * saved and loaded with the stack. A component the stack lacks reads as the item's own value
 * (food, attribute modifiers) or as absent.
 */
public final class StackData {
  private StackData() {}

  /**
   * True when get finds a value, which for the food and default-modifier fallbacks does not depend
   * on the tag.
   */
  public static boolean has(ItemStack stack, DataComponents.Key<?> key) {
    return get(stack, key) != null;
  }

  public static <T> T getOrDefault(ItemStack stack, DataComponents.Key<T> key, T fallback) {
    T value = get(stack, key);
    return value != null ? value : fallback;
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(ItemStack stack, DataComponents.Key<T> key) {
    // An empty stack reads as absent for every key, before any fallback is tried.
    if (stack.m_41619_()) {
      return null;
    }
    // Food is never taken from the tag, so it follows the item even if a tag entry exists under
    // that key.
    if (key == DataComponents.FOOD) {
      return (T) stack.m_41720_().m_41473_();
    }
    if (key == DataComponents.CUSTOM_NAME) {
      return stack.m_41788_() ? (T) stack.m_41786_() : null;
    }
    CompoundTag tag = stack.m_41783_();
    // A missing tag or key means absent, except that modifiers fall back to the item's own, built
    // slot by slot.
    if (tag == null || !tag.m_128441_(key.tag())) {
      return key == DataComponents.ATTRIBUTE_MODIFIERS ? (T) defaultModifiers(stack) : null;
    }
    Tag raw = tag.m_128423_(key.tag());
    // Bundle contents come back as the raw tag, not converted into another type.
    if (key == DataComponents.BUNDLE_CONTENTS) {
      return (T) raw;
    }
    // These three keys share one form: the compound under the key wrapped as CustomData.
    if (key == DataComponents.CUSTOM_DATA || key == DataComponents.BLOCK_ENTITY_DATA || key == DataComponents.ENTITY_DATA) {
      return (T) CustomData.of(tag.m_128469_(key.tag()));
    }
    // Stored as a plain int and returned boxed.
    if (key == DataComponents.MAX_DAMAGE || key == DataComponents.MAX_STACK_SIZE || key == DataComponents.DAMAGE) {
      return (T) Integer.valueOf(tag.m_128451_(key.tag()));
    }
    if (key == DataComponents.CUSTOM_MODEL_DATA) {
      return (T) new CustomModelData(tag.m_128451_(key.tag()));
    }
    if (key == DataComponents.MAP_ID) {
      return (T) new MapId(tag.m_128451_(key.tag()));
    }
    if (key == DataComponents.UNBREAKABLE) {
      // Only a stored true counts; a false flag reads as absent, and what is read back always has
      // showInTooltip true.
      return tag.m_128471_(key.tag()) ? (T) new Unbreakable(true) : null;
    }
    if (key == DataComponents.CONTAINER) {
      return (T) ItemContainerContents.load(tag.m_128437_(key.tag(), Tag.f_178203_));
    }
    if (key == DataComponents.BLOCK_STATE) {
      CompoundTag states = tag.m_128469_(key.tag());
      Map<String, String> properties = new HashMap<>();
      for (String name : states.m_128431_()) {
        properties.put(name, states.m_128461_(name));
      }
      return (T) new BlockItemStateProperties(properties);
    }
    if (key == DataComponents.ATTRIBUTE_MODIFIERS) {
      return (T) readModifiers(tag.m_128437_(key.tag(), Tag.f_178203_));
    }
    // Any key not handled above fails loudly here rather than reading as absent.
    throw new IllegalArgumentException("No stack data kept under " + key.tag());
  }

  public static <T> void set(ItemStack stack, DataComponents.Key<T> key, T value) {
    // Setting null is the same as removing the component.
    if (value == null) {
      remove(stack, key);
      return;
    }
    if (key == DataComponents.CUSTOM_NAME) {
      stack.m_41714_((Component) value);
      return;
    }
    CompoundTag tag = stack.m_41784_();
    String name = key.tag();
    // What is written depends on the value's type rather than the key, so an Integer is stored as
    // an int under whatever key it is given.
    if (value instanceof CustomData data) {
      tag.m_128365_(name, data.copyTag());
    } else if (value instanceof Integer number) {
      tag.m_128405_(name, number);
    } else if (value instanceof CustomModelData model) {
      tag.m_128405_(name, model.value());
    } else if (value instanceof MapId map) {
      tag.m_128405_(name, map.id());
    } else if (value instanceof Unbreakable) {
      // Only the flag true is written; showInTooltip itself is not stored.
      tag.m_128379_(name, true);
    } else if (value instanceof ItemContainerContents contents) {
      tag.m_128365_(name, contents.save());
    } else if (value instanceof BlockItemStateProperties states) {
      CompoundTag out = new CompoundTag();
      states.properties().forEach(out::m_128359_);
      tag.m_128365_(name, out);
    } else if (value instanceof ItemAttributeModifiers modifiers) {
      tag.m_128365_(name, writeModifiers(modifiers));
    } else {
      // Value types with no tag form are rejected instead of being dropped silently.
      throw new IllegalArgumentException("Stack data under " + name + " cannot hold " + value.getClass().getSimpleName());
    }
  }

  public static void remove(ItemStack stack, DataComponents.Key<?> key) {
    if (key == DataComponents.CUSTOM_NAME) {
      stack.m_41787_();
      return;
    }
    CompoundTag tag = stack.m_41783_();
    if (tag != null) {
      tag.m_128473_(key.tag());
      // When the removed entry was the last one the tag is cleared, so the stack keeps no empty
      // tag.
      if (tag.m_128456_()) {
        stack.m_41751_(null);
      }
    }
  }

  private static ListTag writeModifiers(ItemAttributeModifiers modifiers) {
    ListTag list = new ListTag();
    for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
      CompoundTag out = new CompoundTag();
      out.m_128359_("AttributeName", BuiltInRegistries.f_256951_.m_7981_(entry.attribute()).toString());
      out.m_128359_("Name", entry.modifier().m_22214_());
      out.m_128347_("Amount", entry.modifier().m_22218_());
      // The operation is kept by its ordinal, which readModifiers turns back with values()[...],
      // so the two must agree on the enum's order.
      out.m_128405_("Operation", entry.modifier().m_22217_().ordinal());
      out.m_128362_("UUID", entry.modifier().m_22209_());
      // The tag names the slot as the game does ("mainhand"); a modifier for every slot names none.
      if (entry.slot() != EquipmentSlotGroup.ANY) {
        out.m_128359_("Slot", entry.slot().name().toLowerCase(Locale.ROOT));
      }
      list.add(out);
    }
    return list;
  }

  /** The item's own modifiers, slot by slot, as a stack without the component has them. */
  private static ItemAttributeModifiers defaultModifiers(ItemStack stack) {
    ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
    // Every equipment slot is asked for the item's modifiers and each is filed under the slot
    // group with the same name; valueOf throws if no such group exists.
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      stack.m_41720_().getAttributeModifiers(slot, stack)
          .forEach((attribute, modifier) -> builder.add(attribute, modifier, EquipmentSlotGroup.valueOf(slot.name())));
    }
    return builder.build();
  }

  private static ItemAttributeModifiers readModifiers(ListTag list) {
    List<ItemAttributeModifiers.Entry> entries = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      CompoundTag in = list.m_128728_(i);
      // An attribute name the registry does not know is skipped, so that entry disappears while
      // the rest load.
      Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(ResourceLocation.m_135820_(in.m_128461_("AttributeName")));
      if (attribute == null) {
        continue;
      }
      UUID id = in.m_128342_("UUID");
      AttributeModifier modifier = new AttributeModifier(id, in.m_128461_("Name"), in.m_128459_("Amount"),
          AttributeModifier.Operation.values()[in.m_128451_("Operation")]);
      // A missing Slot entry means ANY, matching writeModifiers, which writes no slot for ANY.
      entries.add(new ItemAttributeModifiers.Entry(attribute, modifier, in.m_128441_("Slot")
          ? EquipmentSlotGroup.valueOf(in.m_128461_("Slot").toUpperCase(Locale.ROOT)) : EquipmentSlotGroup.ANY));
    }
    // The entries are copied into an unmodifiable list before being wrapped.
    return new ItemAttributeModifiers(List.copyOf(entries));
  }
}
