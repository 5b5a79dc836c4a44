/*
 * Event posted on a living entity that holds, per armor slot, a damage amount listeners may read
 * and replace, together with the damage source. Each slot keeps its starting value alongside the
 * editable one, and only slots present at construction can be changed.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

public final class ArmorHurtEvent extends LivingEvent {
    /**
     * originalDamage stays fixed at the constructed value, while damage is package-private and has
     * no public setter besides setNewDamage.
     */
    public static final class Entry {
        public final float originalDamage;
        float damage;

        Entry(float damage) {
            originalDamage = damage;
            this.damage = damage;
        }
    }

    private final DamageSource source;
    private final Map<EquipmentSlot, Entry> armor = new EnumMap<>(EquipmentSlot.class);

    public ArmorHurtEvent(Map<EquipmentSlot, Entry> entries, LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
        // Copies the caller's entries into this event's own EnumMap, so adding or removing slots
        // here leaves the caller's map alone, but the Entry objects are shared and damage edits
        // show on both sides.
        armor.putAll(entries);
    }

    public ArmorHurtEvent(LivingEntity entity, DamageSource source, float amount, int[] slots) {
        super(entity);
        this.source = source;
        for (int slot : slots) {
            // Each index picks the ARMOR-type slot, starting at a quarter of amount truncated to
            // an int and floored at 1: 10 gives (int)2.5 = 2, 3 gives 0 raised to 1; a repeated
            // index replaces the earlier entry.
            armor.put(EquipmentSlot.m_20744_(EquipmentSlot.Type.ARMOR, slot), new Entry(Math.max(1, (int)(amount / 4.0f))));
        }
    }

    public Map<EquipmentSlot, Entry> getArmorMap() {
        return armor;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public ItemStack getArmorItemStack(EquipmentSlot slot) {
        return this.getEntity().m_6844_(slot);
    }

    public float getNewDamage(EquipmentSlot slot) {
        Entry entry = armor.get(slot);
        // Slots with no entry report 0 rather than failing.
        return entry == null ? 0 : entry.damage;
    }

    public void setNewDamage(EquipmentSlot slot, float value) {
        Entry entry = armor.get(slot);
        // Slots not present are ignored rather than added.
        if (entry != null) {
            entry.damage = value;
        }
    }
}
