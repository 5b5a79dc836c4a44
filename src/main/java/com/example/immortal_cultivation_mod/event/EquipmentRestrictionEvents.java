/*
 * Adjusts damage for the weapon-restriction system in three server-side steps on the Forge event
 * bus. At the highest priority of the incoming-damage event, the armor multiplier is computed and
 * stored per damage container. At low priority, projectile hits from a recognised weapon are
 * scaled by that weapon's sharpness and armor-breaking counts. At the lowest priority of the later
 * damage event, the stored multiplier is taken back out and applied.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.forgecompat.DamageBridge;
import com.example.immortal_cultivation_mod.forgecompat.DamageContainer;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.ProjectileWeapons;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class EquipmentRestrictionEvents {
    /**
     * Weak keys let entries for containers that never reach onArmorDamage be dropped once the
     * container is collected; the synchronized wrapper guards access from several threads.
     */
    private static final Map<DamageContainer, Float> ARMOR_DEFENSE = Collections.synchronizedMap(new WeakHashMap<>());

    private EquipmentRestrictionEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureArmorDefense(LivingIncomingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        ARMOR_DEFENSE.put(event.getContainer(),
                WeaponRestrictionSystem.armorDamageMultiplier(event.getEntity(), event.getSource()));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onProjectileDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_
                || !event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
            return;
        }
        ItemStack weapon = ProjectileWeapons.weapon(event.getSource());
        if (weapon == null || !WeaponRestrictionSystem.isWeapon(weapon)) {
            return;
        }
        float damage = event.getAmount();
        // Counts act as percentages: sharpness 20 and armor breaking 10 turn 10 damage into 10 ×
        // 1.2 × 1.1 = 13.2. Armor breaking applies only when the target's m_21207_ value is above
        // zero.
        damage *= 1.0F + WeaponRestrictionSystem.effectiveCount(
                weapon, WeaponRestrictionSystem.RestrictionType.SHARPNESS) / 100.0F;
        if (event.getEntity().m_21207_() > 0.0F) {
            damage *= 1.0F + WeaponRestrictionSystem.effectiveCount(
                    weapon, WeaponRestrictionSystem.RestrictionType.ARMOR_BREAKING) / 100.0F;
        }
        event.setAmount(damage);
        WeaponRestrictionSystem.applyWeaponHitEffects(weapon, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArmorDamage(LivingDamageEvent event) {
        // Removed before the side and amount checks so an entry never outlives its damage event;
        // if nothing was captured, the multiplier is computed now.
        Float defense = ARMOR_DEFENSE.remove(DamageBridge.container(event));

        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }

        float multiplier = defense != null
                ? defense
                : WeaponRestrictionSystem.armorDamageMultiplier(event.getEntity(), event.getSource());
        event.setAmount(event.getAmount() * multiplier);
    }
}
