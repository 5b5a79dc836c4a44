// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.EntityBasedExplosionDamageCalculator (not the real class).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/**
 * Unlike Minecraft, the source entity is never consulted.
 */
public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final Entity source;

    public EntityBasedExplosionDamageCalculator(Entity source) {
        this.source = source;
    }
}
