/*
 * Forge living entity event carrying a damage source, a damage amount and a blocked amount, all
 * fixed at construction. Of the classes here, only Post can be instantiated.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

public abstract class LivingDamageEvent extends LivingEvent
{
    private final DamageSource source;
    private final float amount;
    private final float blocked;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source, float amount, float blocked)
    {
        super(entity);
        this.source = source;
        this.amount = amount;
        this.blocked = blocked;
    }

    public DamageSource getSource()
    {
        return source;
    }

    /**
     * Returns the amount given to the constructor. There is no setter, so listeners cannot change
     * it.
     */
    public float getNewDamage()
    {
        return amount;
    }

    public float getBlockedDamage()
    {
        return blocked;
    }

    /**
     * The concrete form of the event; its constructor just passes all four values up.
     */
    public static final class Post extends LivingDamageEvent
    {
        public Post(LivingEntity entity, DamageSource source, float amount, float blocked)
        {
            super(entity, source, amount, blocked);
        }
    }
}
