// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ProjectileWeaponItem (not the real class).
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    /** getAllSupportedProjectiles */
    public abstract Predicate<ItemStack> m_6437_();

    /** getDefaultProjectileRange */
    public abstract int m_6615_();
}
