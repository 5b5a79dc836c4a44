/*
 * Carries a fixed partial tick. The tick deltas are read from the Minecraft client instance at
 * each call, and the realtime delta returns the game-time value.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.client.Minecraft;

public record DeltaTracker(float partialTick) {
  /**
   * Ignores the flag and always returns the stored value.
   */
  public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
  public float getGameTimeDeltaTicks() { return Minecraft.m_91087_().m_91297_(); }
  public float getRealtimeDeltaTicks() { return getGameTimeDeltaTicks(); }
}
