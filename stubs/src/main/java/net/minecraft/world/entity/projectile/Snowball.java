// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Snowball (not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Unlike the real Snowball, it overrides no hit handling.
 */
public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    @Override
    protected net.minecraft.world.item.Item m_7881_() {
        return net.minecraft.world.item.Items.f_42452_;
    }
}
