/*
 * Carries attribute modifiers from an Item.Properties object to the item built from it:
 * withAttributes records modifiers against that properties instance and item constructors call
 * take with the same instance. forSlot then filters the stored entries to those whose slot group
 * accepts a given equipment slot. The weak, synchronized map lets an entry go once its properties
 * object is no longer referenced, and tolerates concurrent access.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

public final class AttributeItemProperties {
    /**
     * withAttributes must be called on the very properties object later passed to the item
     * constructor; a different instance finds nothing.
     */
    private static final Map<Item.Properties, ItemAttributeModifiers> VALUES = Collections.synchronizedMap(new WeakHashMap<>());

    private AttributeItemProperties() {
    }

    public static Item.Properties withAttributes(Item.Properties properties, ItemAttributeModifiers modifiers) {
        VALUES.put(properties, modifiers);
        return properties;
    }

    public static ItemAttributeModifiers take(Item.Properties properties) {
        // Reads without removing, so the entry stays until its key is collected; properties never
        // given modifiers return null, which the items treat as "use superclass attributes".
        return VALUES.get(properties);
    }

    public static ItemAttributeModifiers sword(Tier tier, float attackDamage, float attackSpeed) {
        // Damage is attackDamage plus tier.m_6631_(), e.g. 3 plus 2 gives +5 under the reserved
        // damage id; both modifiers are ADDITION and apply only in the main hand.
        return ItemAttributeModifiers.builder()
                .add(
                        Attributes.f_22281_,
                        AttributeBridge.modifier(AttributeBridge.BASE_ATTACK_DAMAGE_ID, attackDamage + tier.m_6631_(), AttributeModifier.Operation.ADDITION),
                        EquipmentSlotGroup.MAINHAND
                )
                .add(
                        Attributes.f_22283_,
                        AttributeBridge.modifier(AttributeBridge.BASE_ATTACK_SPEED_ID, attackSpeed, AttributeModifier.Operation.ADDITION),
                        EquipmentSlotGroup.MAINHAND
                )
                .build();
    }

    public static Multimap<Attribute, AttributeModifier> forSlot(ItemAttributeModifiers values, EquipmentSlot slot) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> result = ImmutableMultimap.builder();
        for (ItemAttributeModifiers.Entry entry : values.modifiers()) {
            // Keeps matching entries in list order; an empty result means the item adds nothing
            // for that slot.
            if (entry.slot().test(slot)) {
                result.put(entry.attribute(), entry.modifier());
            }
        }
        return result.build();
    }
}
