// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntArrayTag (not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;

/**
 * Elements are boxed Integer values here, whereas Minecraft's IntArrayTag is a list of IntTag, so
 * get, set, add and remove take and return IntTag there.
 */
public class IntArrayTag extends AbstractList<Integer> implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /** getAsXArray */
    public int[] m_128648_() {
        return data;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int value : data) {
            out.writeInt(value);
        }
    }

    @Override
    public byte m_7060_() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public String m_7916_() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            out.append(i == 0 ? "" : ",").append(data[i]);
        }
        return out.append(']').toString();
    }

    @Override
    public Integer get(int index) {
        return data[index];
    }

    @Override
    public Integer set(int index, Integer value) {
        int old = data[index];
        data[index] = value;
        return old;
    }

    @Override
    public void add(int index, Integer value) {
        int[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(grown, index, grown, index + 1, data.length - index);
        grown[index] = value;
        data = grown;
    }

    @Override
    public Integer remove(int index) {
        int old = data[index];
        int[] shrunk = Arrays.copyOf(data, data.length - 1);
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
        return this == o || o instanceof IntArrayTag other && Arrays.equals(data, other.data);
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
