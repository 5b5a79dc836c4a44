/*
 * Cancelable Forge living entity event that exposes a shared DamageContainer to its listeners.
 * Reads and writes go straight to the container, so a change made by one listener is seen by later
 * listeners and by whatever else holds the container.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.function.BiFunction;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public final class LivingIncomingDamageEvent extends LivingEvent
{
    private final DamageContainer container;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageContainer container)
    {
        super(entity);
        this.container = container;
    }

    public DamageSource getSource()
    {
        return container.getSource();
    }

    public DamageContainer getContainer()
    {
        return container;
    }

    public float getAmount()
    {
        return container.damage;
    }

    public void setAmount(float amount)
    {
        // Stores the value exactly as given; no clamping happens here.
        container.damage = amount;
    }

    // Every reduction modifier goes to the armor list, whatever its type.
    public void addReductionModifier(
        DamageContainer.Reduction type,
        BiFunction<DamageContainer, Float, Float> modifier
    )
    {
        // Modifiers are appended in the order the calls arrive.
        container.armor.add(modifier);
    }
}
