// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongArrayTag (not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;

/**
 * Elements are boxed Long values here, whereas Minecraft's LongArrayTag is a list of LongTag, so
 * get, set, add and remove take and return LongTag there.
 */
public class LongArrayTag extends AbstractList<Long> implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    /** getAsXArray */
    public long[] m_128851_() {
        return data;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long value : data) {
            out.writeLong(value);
        }
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public String m_7916_() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            out.append(i == 0 ? "" : ",").append(data[i]);
        }
        return out.append(']').toString();
    }

    @Override
    public Long get(int index) {
        return data[index];
    }

    @Override
    public Long set(int index, Long value) {
        long old = data[index];
        data[index] = value;
        return old;
    }

    @Override
    public void add(int index, Long value) {
        long[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(grown, index, grown, index + 1, data.length - index);
        grown[index] = value;
        data = grown;
    }

    @Override
    public Long remove(int index) {
        long old = data[index];
        long[] shrunk = Arrays.copyOf(data, data.length - 1);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return old;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
