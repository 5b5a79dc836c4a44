// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.Control (not the real interface).
package net.minecraft.world.entity.ai.control;

public interface Control {
}
