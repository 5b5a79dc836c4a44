/*
 * Applies forging weapon effects after damage is accepted, first working out which item stack
 * dealt the hit. Code that deals damage for a weapon wraps the hurt call in hurtWithWeapon, which
 * publishes the weapon in a thread-local for the damage event raised during that call; other hits
 * fall back to a thrown needle or knife's item or a direct melee attacker's main-hand item.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.FlyingNeedleEntity;
import com.example.immortal_cultivation_mod.entity.ThrowingKnifeEntity;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FlameWeaponEffects {
    private record Hit(ItemStack weapon, Entity target) {}
    /**
     * Weapon and target of the hurt call now running on this thread, or unset outside one.
     */
    private static final ThreadLocal<Hit> PROJECTILE_HIT = new ThreadLocal<>();

    private FlameWeaponEffects() {}

    /**
     * Sets the scoped hit only for the hurt call and restores the previous one afterwards, so
     * nested calls unwind in order and no hit stays on the thread.
     */
    public static boolean hurtWithWeapon(ItemStack weapon, Entity target, DamageSource source,
        float damage) {
        Hit previous = PROJECTILE_HIT.get();
        PROJECTILE_HIT.set(new Hit(weapon, target));
        try { return target.m_6469_(source, damage); }
        finally {
            if (previous == null) PROJECTILE_HIT.remove();
            else PROJECTILE_HIT.set(previous);
        }
    }

    @SubscribeEvent
    public static void onAcceptedHit(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Only server-side hits with finite, positive final damage trigger effects.
        if (target.m_9236_().f_46443_ || !Float.isFinite(event.getNewDamage())
            || event.getNewDamage() <= 0) return;
        ItemStack weapon = ItemStack.f_41583_;
        Hit scoped = PROJECTILE_HIT.get();
        Entity direct = event.getSource().m_7640_();
        // A scoped weapon counts only for its own target, so other entities hurt during the same
        // call fall through; melee counts only when the attacker is the direct source and the
        // damage type is one of the two checked. Otherwise the weapon stays empty.
        if (scoped != null && scoped.target() == target) weapon = scoped.weapon();
        else if ((direct instanceof FlyingNeedleEntity || direct instanceof ThrowingKnifeEntity)
            && direct instanceof ThrowableItemProjectile projectile) weapon = projectile.m_7846_();
        else if (event.getSource().m_7639_() instanceof LivingEntity attacker
            && direct == attacker && (event.getSource().m_276093_(DamageTypes.f_268464_)
            || event.getSource().m_276093_(DamageTypes.f_268566_))) {
            weapon = attacker.m_21205_();
        }
        ForgingSystem.applyAcceptedWeaponHitEffects(weapon, target);
    }
}
