// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag (not the real class).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One NBT value. Each kind has an id byte and writes its payload to a DataOutput. */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;
    /** TAG_COMPOUND under its SRG name */
    int f_178203_ = TAG_COMPOUND;
    int MAX_DEPTH = 512;

    /** write: the payload only (no id, no name). */
    void m_6434_(DataOutput out) throws IOException;

    /** getId */
    byte m_7060_();

    /** copy */
    Tag m_6426_();

    /** getAsString: the value in SNBT text. */
    String m_7916_();

    /** Reads one payload of the given kind (stand-in helper used by NbtIo and the collections). */
    static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        // Only depth is limited in this stub; the game's readers also charge each payload against
        // an NbtAccounter size quota.
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (id) {
            case TAG_END:
                return EndTag.f_128534_;
            case TAG_BYTE:
                return ByteTag.m_128266_(in.readByte());
            case TAG_SHORT:
                return ShortTag.m_129258_(in.readShort());
            case TAG_INT:
                return IntTag.m_128679_(in.readInt());
            case TAG_LONG:
                return LongTag.m_128882_(in.readLong());
            case TAG_FLOAT:
                return FloatTag.m_128566_(in.readFloat());
            case TAG_DOUBLE:
                return DoubleTag.m_128500_(in.readDouble());
            case TAG_BYTE_ARRAY: {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case TAG_STRING:
                return StringTag.m_129297_(in.readUTF());
            case TAG_LIST: {
                // Unlike the game's list reader, this stub does not reject an element type of
                // TAG_END with a nonzero size.
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, in, depth + 1));
                }
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte type;
                while ((type = in.readByte()) != TAG_END) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(type, in, depth + 1));
                }
                return compound;
            }
            case TAG_INT_ARRAY: {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case TAG_LONG_ARRAY: {
                long[] data = new long[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
