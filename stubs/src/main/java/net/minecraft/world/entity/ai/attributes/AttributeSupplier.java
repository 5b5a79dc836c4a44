// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeSupplier (not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Collections.unmodifiableMap(new LinkedHashMap<>(instances));
    }

    private AttributeInstance getInstance(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance;
    }

    public double m_22245_(Attribute attribute) {
        return getInstance(attribute).m_22135_();
    }

    public double m_22253_(Attribute attribute) {
        return getInstance(attribute).m_22115_();
    }

    public double m_22248_(Attribute attribute, UUID id) {
        AttributeModifier modifier = getInstance(attribute).m_22111_(id);
        if (modifier == null) throw new IllegalArgumentException("Can't find modifier " + id + " on attribute " + attribute);
        return modifier.m_22218_();
    }

    public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.m_22102_(template);
        return instance;
    }

    public boolean m_22246_(Attribute attribute) {
        return instances.containsKey(attribute);
    }

    public boolean m_22254_(Attribute attribute, UUID id) {
        AttributeInstance instance = instances.get(attribute);
        return instance != null && instance.m_22111_(id) != null;
    }

    Map<Attribute, AttributeInstance> instances() {
        return instances;
    }

    public static Builder m_22244_() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        public Builder() {
        }

        public Builder(AttributeSupplier copy) {
            for (Map.Entry<Attribute, AttributeInstance> e : copy.instances.entrySet()) {
                AttributeInstance instance = new AttributeInstance(e.getKey(), i -> { });
                instance.m_22102_(e.getValue());
                builder.put(e.getKey(), instance);
            }
        }

        private AttributeInstance create(Attribute attribute) {
            AttributeInstance instance = new AttributeInstance(attribute, i -> {
                if (instanceFrozen) throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + attribute);
            });
            builder.put(attribute, instance);
            return instance;
        }

        public Builder m_22266_(Attribute attribute) {
            create(attribute);
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) {
            create(attribute).m_22100_(value);
            return this;
        }

        public boolean combine(Builder other) {
            builder.putAll(other.builder);
            return true;
        }

        public boolean hasAttribute(Attribute attribute) {
            return builder.containsKey(attribute);
        }

        public AttributeSupplier m_22265_() {
            instanceFrozen = true;
            return new AttributeSupplier(builder);
        }
    }
}
