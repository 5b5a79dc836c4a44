// Stand-in for Minecraft 1.20.1's net.minecraft.stats.Stat (not the real class).
package net.minecraft.stats;

import java.util.Objects;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    protected Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    /** getType */
    public StatType<T> m_12859_() {
        return type;
    }

    /** getValue */
    public T m_12867_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stat<?> other && other.type == type && Objects.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return type.name() + ":" + value;
    }
}
