/*
 * Stream codec for chat Components on FriendlyByteBuf, writing through m_130083_ and reading
 * through FriendlyByteBuf::m_130238_.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

public final class ComponentSerialization {
  public static final StreamCodec<FriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
      (b, c) -> b.m_130083_(c), FriendlyByteBuf::m_130238_);
}
