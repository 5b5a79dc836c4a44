/*
 * Forge LivingDamageEvent built from a DamageContainer. It starts its amount from the container's
 * new damage and keeps the original damage beside it.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.entity.LivingEntity;

public final class OriginalDamageEvent extends net.minecraftforge.event.entity.living.LivingDamageEvent
{
    private final float originalDamage;
    private final DamageContainer container;

    public OriginalDamageEvent(LivingEntity entity, DamageContainer container)
    {
        super(entity, container.getSource(), container.getNewDamage());
        // A snapshot taken at construction, so later container changes do not update it;
        // getContainer still returns the live object.
        originalDamage = container.getOriginalDamage();
        this.container = container;
    }

    public float getOriginalDamage()
    {
        return originalDamage;
    }

    public DamageContainer getContainer()
    {
        return container;
    }
}
