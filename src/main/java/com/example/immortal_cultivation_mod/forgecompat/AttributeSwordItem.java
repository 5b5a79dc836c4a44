/*
 * Sword whose slot modifiers and reported damage value come from modifiers attached to its
 * properties, falling back to the superclass whenever none were attached.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

public class AttributeSwordItem extends SwordItem {
    private final ItemAttributeModifiers attributes;

    public AttributeSwordItem(Tier tier, Item.Properties properties) {
        // The superclass gets zero damage and speed; when modifiers are attached, those values
        // come from them instead.
        super(tier, 0, 0.0f, properties);
        attributes = AttributeItemProperties.take(properties);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return attributes == null ? super.m_7167_(slot) : AttributeItemProperties.forSlot(attributes, slot);
    }

    @Override
    public float m_43299_() {
        if (attributes == null) {
            return super.m_43299_();
        }
        double value = 0;
        // Sums only ADDITION amounts on the damage attribute used by sword() in the main-hand map:
        // a +5 ADDITION plus a 0.2 multiply modifier gives 5.
        for (AttributeModifier modifier : m_7167_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) {
            if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                value += modifier.m_22218_();
            }
        }
        return (float) value;
    }
}
