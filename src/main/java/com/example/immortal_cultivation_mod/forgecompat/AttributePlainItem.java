/*
 * Plain item whose slot modifiers come from whatever was attached to its properties through
 * withAttributes, fetched once in the constructor.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;

public class AttributePlainItem extends Item {
    private final ItemAttributeModifiers attributes;

    public AttributePlainItem(Item.Properties properties) {
        super(properties);
        attributes = AttributeItemProperties.take(properties);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // With nothing attached it keeps superclass behavior; otherwise each call builds a fresh
        // multimap for the slot.
        return attributes == null ? super.m_7167_(slot) : AttributeItemProperties.forSlot(attributes, slot);
    }
}
