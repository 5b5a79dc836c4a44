// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo (not the real class).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Reads and writes a compound as a named root tag, plain or gzipped. */
public class NbtIo {
    private NbtIo() {
    }

    /** write(tag, output): id byte, empty name, payload. */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        out.writeUTF("");
        tag.m_6434_(out);
    }

    /** read(input) */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        // Empty compound here; real NbtIo throws IOException instead.
        if (type == Tag.TAG_END) {
            return new CompoundTag();
        }
        in.readUTF();
        Tag tag = Tag.readPayload(type, in, 0);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }
}
