/*
 * Packet payloads expose a Type record wrapping a ResourceLocation id, which they return from
 * type().
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
  record Type<T extends CustomPacketPayload>(ResourceLocation id) {}

  Type<? extends CustomPacketPayload> type();
}
