/*
 * Static helpers that find the weapon behind a damage source and let enchantments on it adjust an
 * armor-effectiveness value. Each enchantment implementing ArmorEffectivenessModifier gets the
 * running value and returns the next one, so results compound in the order the enchantment map
 * iterates.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public final class AttributeArmorCombat {
    private AttributeArmorCombat() {
    }

    public static ItemStack weapon(DamageSource damage) {
        // Gives null whenever the source's entity is not a living entity, including when there is
        // none, so callers must handle a missing weapon.
        return damage.m_7639_() instanceof LivingEntity attacker ? attacker.m_21205_() : null;
    }

    public static float modifyArmorEffectiveness(ServerLevel level, ItemStack weapon, LivingEntity target, DamageSource source, float effectiveness) {
        // Enchantments not implementing the interface are skipped; with none matching, the input
        // value is returned unchanged.
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(weapon).entrySet()) {
            if (entry.getKey() instanceof ArmorEffectivenessModifier modifier) {
                effectiveness = modifier.modifyArmorEffectiveness(level, weapon, target, source, entry.getValue(), effectiveness);
            }
        }
        return effectiveness;
    }

    public interface ArmorEffectivenessModifier {
        float modifyArmorEffectiveness(ServerLevel level, ItemStack weapon, LivingEntity target, DamageSource source, int enchantmentLevel, float effectiveness);
    }
}
