// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.HumanoidArm (not the real enum).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}
