/*
 * Converts wind feather fan stacks stored in an older form. It removes the "WindFanOpen" and
 * reserved-qi tags, rebuilds the attribute modifiers when a base attack damage modifier of exactly
 * 7.0 is present, and adds any reserved qi to the weapon's qi.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class WindFanQi {
    private static final String RESERVED_QI = "WindFanReservedQi";

    private WindFanQi() {}

    public static boolean isFan(ItemStack stack) {
        return stack.m_41720_() instanceof HigherWeaponItem item && item.spec == HigherWeaponSpec.WIND_FEATHER_FAN;
    }

    public static void migrateLegacyStack(ItemStack stack) {
        if (!isFan(stack)) return;
        CompoundTag tag = HigherWeaponItem.data(stack);
        var attributes = StackData.getOrDefault(stack, DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY);
        // The old stats are recognised by a base attack damage modifier whose amount m_22218_
        // returns as exactly 7.0.
        boolean closedStats = attributes.modifiers().stream().anyMatch(entry ->
                AttributeBridge.resourceId(entry.modifier()).equals(AttributeBridge.BASE_ATTACK_DAMAGE_ID)
                        && entry.modifier().m_22218_() == 7.0);
        // With neither old tag present and no old stats, the stack is left untouched, so calling
        // this again after a migration changes nothing.
        if (!tag.m_128441_("WindFanOpen") && !tag.m_128441_(RESERVED_QI) && !closedStats) return;
        if (closedStats) {
            var builder = ItemAttributeModifiers.builder();
            // Keeps every modifier except base damage, base speed and the weapon reach, then
            // appends the fan spec's current modifiers, so those three are not duplicated.
            for (var entry : attributes.modifiers()) {
                if (!AttributeBridge.resourceId(entry.modifier()).equals(AttributeBridge.BASE_ATTACK_DAMAGE_ID)
                        && !AttributeBridge.resourceId(entry.modifier()).equals(AttributeBridge.BASE_ATTACK_SPEED_ID)
                        && !AttributeBridge.resourceId(entry.modifier()).equals(HigherWeaponItem.id("higher_weapon_reach"))) {
                    builder.add(entry.attribute(), entry.modifier(), entry.slot());
                }
            }
            for (var entry : HigherWeaponItem.attributes(HigherWeaponSpec.WIND_FEATHER_FAN).modifiers()) {
                builder.add(entry.attribute(), entry.modifier(), entry.slot());
            }
            StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
        }
        // A negative reserve counts as 0. For example, a reserve of 30 on a fan holding 50 qi
        // leaves it with 80.
        double reserve = Math.max(0, tag.m_128459_(RESERVED_QI));
        tag.m_128473_("WindFanOpen");
        tag.m_128473_(RESERVED_QI);
        HigherWeaponItem.save(stack, tag);
        if (reserve > 0) QiInfusedWeapon.setQi(stack, QiInfusedWeapon.getQi(stack) + reserve);
    }
}
