// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteArrayTag (not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;

/**
 * This stub is a list of boxed bytes, while the game's tag is a collection of ByteTag elements.
 */
public class ByteArrayTag extends AbstractList<Byte> implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte value : data) {
            out.writeByte(value);
        }
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public String m_7916_() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            // Elements get no suffix here, as [B;1,2], while the game's string form marks each
            // one, as [B;1B,2B].
            out.append(i == 0 ? "" : ",").append(data[i]);
        }
        return out.append(']').toString();
    }

    @Override
    public Byte get(int index) {
        return data[index];
    }

    @Override
    public Byte set(int index, Byte value) {
        byte old = data[index];
        data[index] = value;
        return old;
    }

    @Override
    public void add(int index, Byte value) {
        byte[] grown = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(grown, index, grown, index + 1, data.length - index);
        grown[index] = value;
        data = grown;
    }

    @Override
    public Byte remove(int index) {
        byte old = data[index];
        byte[] shrunk = Arrays.copyOf(data, data.length - 1);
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
        return this == o || o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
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
