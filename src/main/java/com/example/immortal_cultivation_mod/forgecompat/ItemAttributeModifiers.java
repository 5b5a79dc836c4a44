/*
 * Collection of attribute modifier entries, each pairing an Attribute and AttributeModifier with
 * an EquipmentSlotGroup. It is filled through a Builder, or grows by returning a new copy from
 * withModifierAdded.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Small immutable list of attribute modifiers, each tagged with the slot group
 * it applies to.
 */
public record ItemAttributeModifiers(List<Entry> modifiers)
{
    public record Entry(
        Attribute attribute,
        AttributeModifier modifier,
        EquipmentSlotGroup slot
    )
    {
    }

    public static final ItemAttributeModifiers EMPTY =
        new ItemAttributeModifiers(List.of());

    /** Replaces any previous modifier with the same attribute and id. */
    public ItemAttributeModifiers withModifierAdded(
        Attribute attribute,
        AttributeModifier modifier,
        EquipmentSlotGroup slot
    )
    {
        // Entries match on attribute plus m_22209_ only; the slot is ignored, and the replacement
        // goes to the end. Example: [A/1, B/1, A/2] plus A/1 gives [B/1, A/2, A/1].
        List<Entry> result = new ArrayList<>();

        for (Entry existing : modifiers)
        {
            if (
                !existing.attribute().equals(attribute)
                || !existing.modifier().m_22209_().equals(modifier.m_22209_())
            )
            {
                result.add(existing);
            }
        }

        result.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(result));
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * add does no duplicate check, so two entries with the same attribute and id both survive
     * build().
     */
    public static final class Builder
    {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(
            Attribute attribute,
            AttributeModifier modifier,
            EquipmentSlotGroup slot
        )
        {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build()
        {
            // The entries are copied, so later add calls on the same builder leave lists that were
            // already built unchanged.
            return new ItemAttributeModifiers(List.copyOf(entries));
        }
    }
}
