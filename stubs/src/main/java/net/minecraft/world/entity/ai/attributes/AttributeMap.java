// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeMap (not the real class).
package net.minecraft.world.entity.ai.attributes;

import com.google.common.collect.Multimap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirtyAttributes = new LinkedHashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        if (instance.m_22099_().m_22086_()) dirtyAttributes.add(instance);
    }

    public Set<AttributeInstance> m_22145_() {
        return dirtyAttributes;
    }

    public Collection<AttributeInstance> m_22170_() {
        return attributes.values().stream().filter(a -> a.m_22099_().m_22086_()).collect(Collectors.toList());
    }

    public AttributeInstance m_22146_(Attribute attribute) {
        if (attribute == null) return null;
        // Unlike Minecraft, which never checks for a null supplier, this stub accepts one and then
        // simply yields no instance.
        return attributes.computeIfAbsent(attribute, a -> supplier == null ? null : supplier.m_22250_(this::onAttributeModified, a));
    }

    public boolean m_22171_(Attribute attribute) {
        return attributes.get(attribute) != null || (supplier != null && supplier.m_22246_(attribute));
    }

    public boolean m_22154_(Attribute attribute, UUID id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.m_22111_(id) != null : supplier != null && supplier.m_22254_(attribute, id);
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.m_22135_() : supplier.m_22245_(attribute);
    }

    public double m_22185_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.m_22115_() : supplier.m_22253_(attribute);
    }

    public double m_22173_(Attribute attribute, UUID id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.m_22111_(id).m_22218_() : supplier.m_22248_(attribute, id);
    }

    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((attribute, list) -> {
            AttributeInstance instance = attributes.get(attribute);
            if (instance != null) list.forEach(instance::m_22130_);
        });
    }

    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = m_22146_(attribute);
            if (instance != null) {
                instance.m_22130_(modifier);
                instance.m_22118_(modifier);
            }
        });
    }

    public void m_22159_(AttributeMap other) {
        other.attributes.values().forEach(source -> {
            AttributeInstance instance = m_22146_(source.m_22099_());
            if (instance != null) instance.m_22102_(source);
        });
    }

    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.m_22136_());
        return list;
    }

    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            String name = tag.m_128461_("Name");
            // Names are matched only against this supplier's own attributes, by either name form,
            // and unmatched entries are skipped silently; Minecraft instead looks each name up in
            // the attribute registry and logs a warning for unknown names.
            for (Attribute attribute : supplier.instances().keySet()) {
                if (AttributeInstance.nameOf(attribute).equals(name) || attribute.m_22087_().equals(name)) {
                    AttributeInstance instance = m_22146_(attribute);
                    if (instance != null) instance.m_22113_(tag);
                    break;
                }
            }
        }
    }
}
