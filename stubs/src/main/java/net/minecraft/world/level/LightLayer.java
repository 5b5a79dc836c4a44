// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LightLayer (not the real class).
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
