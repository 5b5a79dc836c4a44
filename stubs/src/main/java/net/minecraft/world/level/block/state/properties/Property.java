// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property (not the real class).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Properties compare by identity in this stub, while Minecraft's Property compares name and value
 * class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String m_61708_() {
        return this.name;
    }

    public Class<T> m_61709_() {
        return this.clazz;
    }

    public abstract Collection<T> m_6908_();

    public abstract String m_6940_(T value);

    public abstract Optional<T> m_6215_(String name);

    @Override
    public String toString() {
        return this.name;
    }
}
