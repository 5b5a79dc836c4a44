// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateDefinition (not the real class).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    /**
     * defaultGetter is ignored in this stub, while Minecraft uses it to build the state codec.
     */
    protected StateDefinition(Function<O, S> defaultGetter, O owner, StateDefinition.Factory<O, S> factory,
            Map<String, Property<?>> properties) {
        this.owner = owner;
        // Insertion order is kept here, so the state list and m_61092_ follow builder order, while
        // Minecraft sorts the properties by name.
        this.propertiesByName = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(property, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
        List<S> list = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, combo);
            table.put(state.m_61148_(), state);
            list.add(state);
        }
        for (S state : list) {
            state.table = table;
        }
        this.states = Collections.unmodifiableList(list);
    }

    public List<S> m_61056_() {
        return this.states;
    }

    public S m_61090_() {
        return this.states.get(0);
    }

    public O m_61091_() {
        return this.owner;
    }

    public Collection<Property<?>> m_61092_() {
        return this.propertiesByName.values();
    }

    public Property<?> m_61081_(String name) {
        return this.propertiesByName.get(name);
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only duplicate names are rejected in this stub, while Minecraft also rejects invalid
         * names and properties with fewer than two values.
         */
        public StateDefinition.Builder<O, S> m_61104_(Property<?>... properties) {
            for (Property<?> property : Arrays.asList(properties)) {
                if (this.properties.containsKey(property.m_61708_())) {
                    throw new IllegalArgumentException(this.owner + " has duplicate property: " + property.m_61708_());
                }
                this.properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> m_61101_(Function<O, S> defaultGetter, StateDefinition.Factory<O, S> factory) {
            return new StateDefinition<>(defaultGetter, this.owner, factory, this.properties);
        }
    }
}
