// Stand-in for Minecraft 1.20.1's net.minecraft.network.FriendlyByteBuf (not the real class).
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.function.BiConsumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A byte buffer (netty's, wrapped) that also reads and writes the game's values. */
public class FriendlyByteBuf extends ByteBuf {
    public static final int f_178336_ = 32767;
    private static final int MAX_NBT_BYTES = 2097152;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeVarInt: seven bits per byte, low bits first, high bit set while more follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 128) != 0);
        return value;
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) {
                throw new IllegalStateException("VarLong too big");
            }
        } while ((b & 128) != 0);
        return value;
    }

    /** writeVarIntArray */
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) {
            m_130130_(v);
        }
        return this;
    }

    /** readVarIntArray(maxLength) */
    public int[] m_130116_(int maxLength) {
        int length = m_130242_();
        // This stub throws IllegalStateException here and in the byte-array and string readers;
        // the game's FriendlyByteBuf throws netty's DecoderException for these oversized lengths.
        if (length > maxLength) {
            throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = m_130242_();
        }
        return values;
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readByteArray(maxLength) */
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    /** writeUtf(text) */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, f_178336_);
    }

    /** writeUtf(text, maxLength) */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // The game throws netty's EncoderException for a too-long string, not
        // IllegalStateException as this stub does.
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf() */
    public String m_130277_() {
        return m_130136_(f_178336_);
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int byteLength = m_130242_();
        if (byteLength > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 3 + ")");
        }
        if (byteLength < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String text = toString(readerIndex(), byteLength, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + byteLength);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation location) {
        return m_130070_(location.toString());
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(f_178336_));
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    /** writeEnum: by ordinal. */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** writeNbt: a flag byte, then the compound's bytes (nothing more for null). */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        // This stub's byte layout differs from the game's: there a null is a single zero byte and
        // a compound is written straight after as a named NBT tag, with no flag byte 1 and no
        // VarInt length. Bytes written here therefore do not decode with the game's readNbt, nor
        // the reverse.
        if (tag == null) {
            writeByte(0);
            return this;
        }
        writeByte(1);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.m_128941_(tag, new DataOutputStream(bytes));
            m_130087_(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** readNbt */
    public CompoundTag m_130260_() {
        // In this stub readNbt is the same as readAnySizeNbt; the game's readNbt applies an
        // NbtAccounter quota of 2097152 that readAnySizeNbt does not.
        return m_130261_();
    }

    /** readAnySizeNbt */
    public CompoundTag m_130261_() {
        // This stub expects its own flag byte and length prefix; the game reads the tag id byte,
        // rewinds on a nonzero value and parses the tag in place.
        if (readByte() == 0) {
            return null;
        }
        try {
            // In this stub the 2097152-byte cap also limits readAnySizeNbt, which the game leaves
            // unlimited.
            byte[] bytes = m_130101_(MAX_NBT_BYTES);
            return NbtIo.m_128928_(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** writeItem: presence flag, then item id, count and tag. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) {
            writeBoolean(false);
            return this;
        }
        writeBoolean(true);
        m_130130_(BuiltInRegistries.f_257033_.m_7447_(stack.m_41720_()));
        writeByte(stack.m_41613_());
        // This stub always sends the stack's tag; the game's writeItem sends it only for
        // damageable items or items that override multiplayer NBT, and writes null otherwise.
        m_130079_(stack.m_41783_());
        return this;
    }

    /** readItem */
    public ItemStack m_130267_() {
        if (!readBoolean()) {
            return ItemStack.f_41583_;
        }
        Item item = BuiltInRegistries.f_257033_.m_7942_(m_130242_());
        int count = readByte();
        ItemStack stack = new ItemStack(item, count);
        stack.m_41751_(m_130260_());
        return stack;
    }

    /** writeComponent: as JSON text. */
    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(Component.Serializer.m_130703_(component), 262144);
    }

    /** readComponent */
    public Component m_130238_() {
        return Component.Serializer.m_130701_(m_130136_(262144));
    }

    /** writeCollection: size, then each element. */
    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(values.size());
        for (T value : values) {
            writer.accept(this, value);
        }
    }

    /** readCollection: a size, then that many elements read into a collection made for the size. */
    public <T, C extends Collection<T>> C m_236838_(java.util.function.IntFunction<C> factory, java.util.function.Function<FriendlyByteBuf, T> reader) {
        int size = m_130242_();
        C values = factory.apply(size);
        for (int i = 0; i < size; i++) {
            values.add(reader.apply(this));
        }
        return values;
    }

    // ---- netty ByteBuf, delegated to the wrapped buffer ----

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int decrement) {
        return source.release(decrement);
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public ByteBuf asReadOnly() {
        ByteBuf result = source.asReadOnly();
        return result == source ? this : result;
    }

    @Override
    public int bytesBefore(byte p0) {
        return source.bytesBefore(p0);
    }

    @Override
    public int bytesBefore(int p0, byte p1) {
        return source.bytesBefore(p0, p1);
    }

    @Override
    public int bytesBefore(int p0, int p1, byte p2) {
        return source.bytesBefore(p0, p1, p2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int p0) {
        source.capacity(p0);
        return this;
    }

    @Override
    public ByteBuf clear() {
        source.clear();
        return this;
    }

    @Override
    public int compareTo(ByteBuf p0) {
        return source.compareTo(p0);
    }

    @Override
    public ByteBuf copy() {
        ByteBuf result = source.copy();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf copy(int p0, int p1) {
        ByteBuf result = source.copy(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf discardReadBytes() {
        source.discardReadBytes();
        return this;
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        source.discardSomeReadBytes();
        return this;
    }

    @Override
    public ByteBuf duplicate() {
        ByteBuf result = source.duplicate();
        return result == source ? this : result;
    }

    @Override
    public int ensureWritable(int p0, boolean p1) {
        return source.ensureWritable(p0, p1);
    }

    @Override
    public ByteBuf ensureWritable(int p0) {
        source.ensureWritable(p0);
        return this;
    }

    @Override
    public boolean equals(java.lang.Object p0) {
        return source.equals(p0);
    }

    @Override
    public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) {
        return source.forEachByte(p0, p1, p2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor p0) {
        return source.forEachByte(p0);
    }

    @Override
    public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) {
        return source.forEachByteDesc(p0, p1, p2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor p0) {
        return source.forEachByteDesc(p0);
    }

    @Override
    public boolean getBoolean(int p0) {
        return source.getBoolean(p0);
    }

    @Override
    public byte getByte(int p0) {
        return source.getByte(p0);
    }

    @Override
    public ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) {
        source.getBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public ByteBuf getBytes(int p0, byte[] p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1, int p2, int p3) {
        source.getBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1, int p2) {
        source.getBytes(p0, p1, p2);
        return this;
    }

    @Override
    public ByteBuf getBytes(int p0, ByteBuf p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public ByteBuf getBytes(int p0, java.io.OutputStream p1, int p2) throws java.io.IOException {
        source.getBytes(p0, p1, p2);
        return this;
    }

    @Override
    public ByteBuf getBytes(int p0, java.nio.ByteBuffer p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public int getBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException {
        return source.getBytes(p0, p1, p2, p3);
    }

    @Override
    public int getBytes(int p0, java.nio.channels.GatheringByteChannel p1, int p2) throws java.io.IOException {
        return source.getBytes(p0, p1, p2);
    }

    @Override
    public char getChar(int p0) {
        return source.getChar(p0);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int p0, int p1, java.nio.charset.Charset p2) {
        return source.getCharSequence(p0, p1, p2);
    }

    @Override
    public double getDouble(int p0) {
        return source.getDouble(p0);
    }

    @Override
    public float getFloat(int p0) {
        return source.getFloat(p0);
    }

    @Override
    public int getInt(int p0) {
        return source.getInt(p0);
    }

    @Override
    public int getIntLE(int p0) {
        return source.getIntLE(p0);
    }

    @Override
    public long getLong(int p0) {
        return source.getLong(p0);
    }

    @Override
    public long getLongLE(int p0) {
        return source.getLongLE(p0);
    }

    @Override
    public int getMedium(int p0) {
        return source.getMedium(p0);
    }

    @Override
    public int getMediumLE(int p0) {
        return source.getMediumLE(p0);
    }

    @Override
    public short getShort(int p0) {
        return source.getShort(p0);
    }

    @Override
    public short getShortLE(int p0) {
        return source.getShortLE(p0);
    }

    @Override
    public short getUnsignedByte(int p0) {
        return source.getUnsignedByte(p0);
    }

    @Override
    public long getUnsignedInt(int p0) {
        return source.getUnsignedInt(p0);
    }

    @Override
    public long getUnsignedIntLE(int p0) {
        return source.getUnsignedIntLE(p0);
    }

    @Override
    public int getUnsignedMedium(int p0) {
        return source.getUnsignedMedium(p0);
    }

    @Override
    public int getUnsignedMediumLE(int p0) {
        return source.getUnsignedMediumLE(p0);
    }

    @Override
    public int getUnsignedShort(int p0) {
        return source.getUnsignedShort(p0);
    }

    @Override
    public int getUnsignedShortLE(int p0) {
        return source.getUnsignedShortLE(p0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int p0, int p1, byte p2) {
        return source.indexOf(p0, p1, p2);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int p0, int p1) {
        return source.internalNioBuffer(p0, p1);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int p0) {
        return source.isReadable(p0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int p0) {
        return source.isWritable(p0);
    }

    @Override
    public ByteBuf markReaderIndex() {
        source.markReaderIndex();
        return this;
    }

    @Override
    public ByteBuf markWriterIndex() {
        source.markWriterIndex();
        return this;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int p0, int p1) {
        return source.nioBuffer(p0, p1);
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int p0, int p1) {
        return source.nioBuffers(p0, p1);
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder p0) {
        ByteBuf result = source.order(p0);
        return result == source ? this : result;
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public ByteBuf readBytes(byte[] p0, int p1, int p2) {
        ByteBuf result = source.readBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(byte[] p0) {
        ByteBuf result = source.readBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0, int p1, int p2) {
        ByteBuf result = source.readBytes(p0, p1, p2);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0, int p1) {
        ByteBuf result = source.readBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(ByteBuf p0) {
        ByteBuf result = source.readBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(java.io.OutputStream p0, int p1) throws java.io.IOException {
        ByteBuf result = source.readBytes(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer p0) {
        ByteBuf result = source.readBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException {
        return source.readBytes(p0, p1, p2);
    }

    @Override
    public ByteBuf readBytes(int p0) {
        ByteBuf result = source.readBytes(p0);
        return result == source ? this : result;
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel p0, int p1) throws java.io.IOException {
        return source.readBytes(p0, p1);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public java.lang.CharSequence readCharSequence(int p0, java.nio.charset.Charset p1) {
        return source.readCharSequence(p0, p1);
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public ByteBuf readRetainedSlice(int p0) {
        ByteBuf result = source.readRetainedSlice(p0);
        return result == source ? this : result;
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public ByteBuf readSlice(int p0) {
        ByteBuf result = source.readSlice(p0);
        return result == source ? this : result;
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int p0) {
        source.readerIndex(p0);
        return this;
    }

    @Override
    public ByteBuf resetReaderIndex() {
        source.resetReaderIndex();
        return this;
    }

    @Override
    public ByteBuf resetWriterIndex() {
        source.resetWriterIndex();
        return this;
    }

    @Override
    public ByteBuf retain() {
        source.retain();
        return this;
    }

    @Override
    public ByteBuf retain(int p0) {
        source.retain(p0);
        return this;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        ByteBuf result = source.retainedDuplicate();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedSlice() {
        ByteBuf result = source.retainedSlice();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf retainedSlice(int p0, int p1) {
        ByteBuf result = source.retainedSlice(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public ByteBuf setBoolean(int p0, boolean p1) {
        source.setBoolean(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setByte(int p0, int p1) {
        source.setByte(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) {
        source.setBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public ByteBuf setBytes(int p0, byte[] p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1, int p2, int p3) {
        source.setBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1, int p2) {
        source.setBytes(p0, p1, p2);
        return this;
    }

    @Override
    public ByteBuf setBytes(int p0, ByteBuf p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public int setBytes(int p0, java.io.InputStream p1, int p2) throws java.io.IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public ByteBuf setBytes(int p0, java.nio.ByteBuffer p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public int setBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException {
        return source.setBytes(p0, p1, p2, p3);
    }

    @Override
    public int setBytes(int p0, java.nio.channels.ScatteringByteChannel p1, int p2) throws java.io.IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public ByteBuf setChar(int p0, int p1) {
        source.setChar(p0, p1);
        return this;
    }

    @Override
    public int setCharSequence(int p0, java.lang.CharSequence p1, java.nio.charset.Charset p2) {
        return source.setCharSequence(p0, p1, p2);
    }

    @Override
    public ByteBuf setDouble(int p0, double p1) {
        source.setDouble(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setFloat(int p0, float p1) {
        source.setFloat(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setIndex(int p0, int p1) {
        source.setIndex(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setInt(int p0, int p1) {
        source.setInt(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setIntLE(int p0, int p1) {
        source.setIntLE(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setLong(int p0, long p1) {
        source.setLong(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setLongLE(int p0, long p1) {
        source.setLongLE(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setMedium(int p0, int p1) {
        source.setMedium(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setMediumLE(int p0, int p1) {
        source.setMediumLE(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setShort(int p0, int p1) {
        source.setShort(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setShortLE(int p0, int p1) {
        source.setShortLE(p0, p1);
        return this;
    }

    @Override
    public ByteBuf setZero(int p0, int p1) {
        source.setZero(p0, p1);
        return this;
    }

    @Override
    public ByteBuf skipBytes(int p0) {
        source.skipBytes(p0);
        return this;
    }

    @Override
    public ByteBuf slice() {
        ByteBuf result = source.slice();
        return result == source ? this : result;
    }

    @Override
    public ByteBuf slice(int p0, int p1) {
        ByteBuf result = source.slice(p0, p1);
        return result == source ? this : result;
    }

    @Override
    public java.lang.String toString() {
        return source.toString();
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset p0) {
        return source.toString(p0);
    }

    @Override
    public java.lang.String toString(int p0, int p1, java.nio.charset.Charset p2) {
        return source.toString(p0, p1, p2);
    }

    @Override
    public ByteBuf touch() {
        source.touch();
        return this;
    }

    @Override
    public ByteBuf touch(java.lang.Object p0) {
        source.touch(p0);
        return this;
    }

    @Override
    public ByteBuf unwrap() {
        ByteBuf result = source.unwrap();
        return result == source ? this : result;
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public ByteBuf writeBoolean(boolean p0) {
        source.writeBoolean(p0);
        return this;
    }

    @Override
    public ByteBuf writeByte(int p0) {
        source.writeByte(p0);
        return this;
    }

    @Override
    public ByteBuf writeBytes(byte[] p0, int p1, int p2) {
        source.writeBytes(p0, p1, p2);
        return this;
    }

    @Override
    public ByteBuf writeBytes(byte[] p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0, int p1, int p2) {
        source.writeBytes(p0, p1, p2);
        return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0, int p1) {
        source.writeBytes(p0, p1);
        return this;
    }

    @Override
    public ByteBuf writeBytes(ByteBuf p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public int writeBytes(java.io.InputStream p0, int p1) throws java.io.IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException {
        return source.writeBytes(p0, p1, p2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel p0, int p1) throws java.io.IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public ByteBuf writeChar(int p0) {
        source.writeChar(p0);
        return this;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence p0, java.nio.charset.Charset p1) {
        return source.writeCharSequence(p0, p1);
    }

    @Override
    public ByteBuf writeDouble(double p0) {
        source.writeDouble(p0);
        return this;
    }

    @Override
    public ByteBuf writeFloat(float p0) {
        source.writeFloat(p0);
        return this;
    }

    @Override
    public ByteBuf writeInt(int p0) {
        source.writeInt(p0);
        return this;
    }

    @Override
    public ByteBuf writeIntLE(int p0) {
        source.writeIntLE(p0);
        return this;
    }

    @Override
    public ByteBuf writeLong(long p0) {
        source.writeLong(p0);
        return this;
    }

    @Override
    public ByteBuf writeLongLE(long p0) {
        source.writeLongLE(p0);
        return this;
    }

    @Override
    public ByteBuf writeMedium(int p0) {
        source.writeMedium(p0);
        return this;
    }

    @Override
    public ByteBuf writeMediumLE(int p0) {
        source.writeMediumLE(p0);
        return this;
    }

    @Override
    public ByteBuf writeShort(int p0) {
        source.writeShort(p0);
        return this;
    }

    @Override
    public ByteBuf writeShortLE(int p0) {
        source.writeShortLE(p0);
        return this;
    }

    @Override
    public ByteBuf writeZero(int p0) {
        source.writeZero(p0);
        return this;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int p0) {
        source.writerIndex(p0);
        return this;
    }
}
