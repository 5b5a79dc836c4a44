// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MobCategory (not the real enum).
package net.minecraft.world.entity;

/**
 * Bare constants; Minecraft's enum also carries names and spawn caps.
 */
public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;
}
