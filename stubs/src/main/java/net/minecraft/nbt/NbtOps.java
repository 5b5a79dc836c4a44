// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtOps (not the real class).
package net.minecraft.nbt;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** DynamicOps over NBT tags. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.f_128534_;
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.m_128500_(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.m_128266_(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.m_129258_(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.m_128679_(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.m_128882_(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.m_128566_(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.m_128500_(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.m_128273_(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.m_129297_(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> all = values.collect(Collectors.toList());
        // Every stream becomes a ListTag here. Minecraft's NbtOps instead returns a byte, int or
        // long array tag when the first element is a ByteTag, IntTag or LongTag. It also skips
        // EndTag elements, which this ListTag.add rejects with UnsupportedOperationException.
        ListTag list = new ListTag();
        for (Tag tag : all) {
            list.add(tag);
        }
        return list;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach((k, v) -> {
            if (v.m_7060_() != Tag.TAG_END) {
                compound.m_128365_(k.m_7916_(), v);
            }
        });
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.m_8103_()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.m_7916_()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(list.stream());
        }
        if (input instanceof IntArrayTag ints) {
            return DataResult.success(ints.stream().map(IntTag::m_128679_));
        }
        if (input instanceof LongArrayTag longs) {
            return DataResult.success(longs.stream().map(LongTag::m_128882_));
        }
        if (input instanceof ByteArrayTag bytes) {
            return DataResult.success(bytes.stream().map(ByteTag::m_128266_));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag compound) {
            return DataResult.success(compound.m_128431_().stream()
                    .map(k -> Pair.of((Tag) StringTag.m_129297_(k), compound.m_128423_(k))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
