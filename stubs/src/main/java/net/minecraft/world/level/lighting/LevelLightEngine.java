// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.lighting.LevelLightEngine (not the real class).
package net.minecraft.world.level.lighting;

/** A level's light engine; the stand-in computes no light. */
public class LevelLightEngine {
}
