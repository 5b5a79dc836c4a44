/*
 * Adapts Forge's ShieldBlockEvent into a cancelable living event with its own blocked flag. The
 * wrapped event keeps the effective blocked damage, while allowedDamage remembers the amount to
 * put back when blocking is switched on again.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Wrapper around Forge's ShieldBlockEvent that tracks whether the hit is
 * blocked separately from the amount a block would absorb.
 */
@Cancelable
public final class LivingShieldBlockEvent extends LivingEvent
{
    private final ShieldBlockEvent original;
    private boolean blocked;
    /**
     * Kept through setBlocked(false). With 4.0 blocked, setBlocked(false) sets the wrapped event
     * to 0.0, and setBlocked(true) restores 4.0.
     */
    private float allowedDamage;

    public LivingShieldBlockEvent(ShieldBlockEvent original)
    {
        super(original.getEntity());
        this.original = original;
        blocked = original.getBlockedDamage() > 0.0f;
        allowedDamage = original.getBlockedDamage();

        // Cancellation is copied once, here; this class mirrors no later change on either event.
        if (original.isCanceled()) setCanceled(true);
    }

    public LivingShieldBlockEvent(
        LivingEntity entity,
        DamageContainer damage,
        boolean blocked
    )
    {
        // Builds a new ShieldBlockEvent from the container's source and original damage.
        // setBlocked then applies the requested flag over whatever blocked amount that event
        // starts with.
        this(new ShieldBlockEvent(
            entity,
            damage.getSource(),
            damage.getOriginalDamage()
        ));
        setBlocked(blocked);
    }

    public DamageSource getDamageSource()
    {
        return original.getDamageSource();
    }

    public boolean getBlocked()
    {
        return blocked;
    }

    public float getBlockedDamage()
    {
        return blocked ? original.getBlockedDamage() : 0.0f;
    }

    public void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
        original.setBlockedDamage(blocked ? allowedDamage : 0.0f);
    }

    public void setBlockedDamage(float blockedDamage)
    {
        // An amount set while unblocked is kept but not applied until setBlocked(true).
        allowedDamage = blockedDamage;
        original.setBlockedDamage(blocked ? blockedDamage : 0.0f);
    }
}
