// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteTag (not the real class).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static final ByteTag f_128259_ = new ByteTag((byte) 0);
    public static final ByteTag f_128260_ = new ByteTag((byte) 1);

    /** valueOf(boolean) */
    public static ByteTag m_128273_(boolean value) {
        return value ? f_128260_ : f_128259_;
    }

    /** valueOf */
    public static ByteTag m_128266_(byte data) {
        // Each call makes a new instance, whereas Minecraft's ByteTag.valueOf hands back one
        // cached instance per byte value, so reference equality with == differs.
        return new ByteTag(data);
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return data + "b";
    }

    @Override
    public long m_7046_() {
        return (long) data;
    }

    @Override
    public int m_7047_() {
        return (int) data;
    }

    @Override
    public short m_7053_() {
        return (short) data;
    }

    @Override
    public byte m_7063_() {
        return (byte) data;
    }

    @Override
    public double m_7061_() {
        return data;
    }

    @Override
    public float m_7057_() {
        return (float) data;
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteTag other && data == other.data;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(data);
    }
}
