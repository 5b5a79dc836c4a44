// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageType (not the real record).
package net.minecraft.world.damagesource;

/**
 * Lacks Minecraft's scaling, effects and death message fields.
 */
public record DamageType(String msgId, float exhaustion) {
}
