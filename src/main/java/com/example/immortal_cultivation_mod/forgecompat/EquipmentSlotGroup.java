package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Groups of equipment slots. `test` matches a slot by slot type for ANY, HAND and ARMOR, and by
 * name otherwise.
 */
public enum EquipmentSlotGroup {
  ANY, HAND, ARMOR, MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

  public boolean test(EquipmentSlot slot) {
    return switch (this) {
      case ANY -> true;
      case HAND -> slot.m_20743_() == EquipmentSlot.Type.HAND;
      case ARMOR -> slot.m_20743_() == EquipmentSlot.Type.ARMOR;
      // Compares constant names, so FEET matches only the EquipmentSlot whose name() is "FEET".
      default -> name().equals(slot.name());
    };
  }
}
