// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateHolder (not the real class).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final Map<Property<?>, Comparable<?>> values;
    Map<Map<Property<?>, Comparable<?>>, S> table;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return this.values;
    }

    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) {
        return this.values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.f_61112_);
        }
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>> java.util.Optional<T> m_61145_(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        return value == null ? java.util.Optional.empty() : java.util.Optional.of(property.m_61709_().cast(value));
    }

    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.f_61112_);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.f_61112_);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(this.values);
        next.put(property, value);
        // The table is consulted even when the value is unchanged, so a holder whose table
        // StateDefinition never set throws here, while Minecraft returns the holder itself.
        return this.table.get(next);
    }

    public <T extends Comparable<T>> S m_61122_(Property<T> property) {
        T current = this.m_61143_(property);
        java.util.List<T> all = new java.util.ArrayList<>(property.m_6908_());
        int i = all.indexOf(current);
        return this.m_61124_(property, all.get((i + 1) % all.size()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(this.f_61112_));
        if (!this.values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : this.values.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(e.getKey().m_61708_()).append('=').append(nameOf(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
