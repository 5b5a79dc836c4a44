/*
 * Builds StreamCodec instances for strings, variable-length ints and longs, booleans, floats,
 * block positions and length-prefixed lists over Netty ByteBufs. Codecs that need FriendlyByteBuf
 * methods go through `friendly`, so any ByteBuf can be passed in. The list factory returns a
 * function that turns an element codec into a list codec.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
  /**
   * Reuses the buffer when it is already a FriendlyByteBuf; otherwise wraps it in a new
   * FriendlyByteBuf around the same buffer.
   */
  private static FriendlyByteBuf friendly(ByteBuf buffer) {
    return buffer instanceof FriendlyByteBuf f ? f : new FriendlyByteBuf(buffer);
  }

  /**
   * Uses Short.MAX_VALUE, 32767, as the length limit for both writing and reading.
   */
  public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(Short.MAX_VALUE);
  public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((b, v) -> friendly(b).m_130130_(v), b -> friendly(b).m_130242_());
  public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((b, v) -> friendly(b).m_130103_(v), b -> friendly(b).m_130258_());
  public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((b, v) -> b.writeBoolean(v), ByteBuf::readBoolean);
  public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of((b, v) -> b.writeFloat(v), ByteBuf::readFloat);
  /**
   * Writes the position as the single long from m_121878_ and reads it back through
   * BlockPos.m_122022_.
   */
  public static final StreamCodec<ByteBuf, BlockPos> BLOCK_POS = StreamCodec.of(
      (b, v) -> b.writeLong(v.m_121878_()), b -> BlockPos.m_122022_(b.readLong()));

  public static StreamCodec<ByteBuf, String> stringUtf8(int maximum) {
    return StreamCodec.of((b, v) -> friendly(b).m_130072_(v, maximum), b -> friendly(b).m_130136_(maximum));
  }

  /**
   * Uses a default limit of 65536 elements.
   */
  public static <B extends ByteBuf, T> Function<StreamCodec<B, T>, StreamCodec<B, List<T>>> list() {
    return list(65536);
  }

  /**
   * Wire format is a count, written with the same call VAR_INT uses, followed by each element
   * through the element codec. For example, a list of three Integers under VAR_INT becomes four
   * variable-length ints.
   */
  public static <B extends ByteBuf, T> Function<StreamCodec<B, T>, StreamCodec<B, List<T>>> list(int maximum) {
    return codec -> StreamCodec.of((b, v) -> {
      if (v.size() > maximum) {
        throw new IllegalArgumentException("List exceeds limit");
      }
      friendly(b).m_130130_(v.size());
      for (T item : v) {
        codec.encode(b, item);
      }
    }, b -> {
      int count = friendly(b).m_130242_();
      // Checks the decoded count before the ArrayList is sized, so a corrupt count such as -1 or
      // 2,000,000 throws instead of allocating or looping.
      if (count < 0 || count > maximum) {
        throw new IllegalArgumentException("Invalid list length");
      }
      List<T> values = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        values.add(codec.decode(b));
      }
      return values;
    });
  }
}
